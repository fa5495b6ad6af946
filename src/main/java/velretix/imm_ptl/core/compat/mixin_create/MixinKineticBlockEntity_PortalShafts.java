/*
 * Stores one shaft end's portal drive on each kinetic block entity: its speed, the side facing the
 * portal, the capacity it lends and the load it carries. IPPortalShaftEnd callers read and set
 * these through the accessors, and the network capacity and stress come straight from Create's
 * shadowed fields. IPCreatePortalShafts is called once initialization ends. While the end counts
 * as portal-driven, Create's validation is skipped so its source on the portal side stays. The
 * state is saved in a sub-tag of the block entity's NBT but never goes into client packets.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShafts;
import velretix.imm_ptl.core.compat.create_integration.IPPortalShaftEnd;

/**
 * Implements {@link IPPortalShaftEnd} on {@code KineticBlockEntity}: holds the
 * portal-drive state of one shaft end and persists it in NBT.
 */
@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class MixinKineticBlockEntity_PortalShafts implements IPPortalShaftEnd {
    
    @Unique
    private static final String ip$TAG = "IPPortalDrive";
    
    @Shadow
    protected float capacity;
    @Shadow
    protected float stress;
    @Shadow
    protected boolean wasMoved;
    @Shadow
    public @Nullable BlockPos source;
    
    /**
     * Zero means no portal drive: the write, read and portal-driven checks all treat a zero speed
     * as not driven.
     */
    @Unique
    private float ip$portalSpeed;
    @Unique
    private @Nullable Direction ip$portalSide;
    @Unique
    private float ip$portalCapacity;
    @Unique
    private float ip$portalLoad;
    
    @Override
    public float ip$getPortalSpeed() {
        return ip$portalSpeed;
    }
    
    @Override
    public void ip$setPortalSpeed(float speed) {
        ip$portalSpeed = speed;
    }
    
    @Override
    public @Nullable Direction ip$getPortalSide() {
        return ip$portalSide;
    }
    
    @Override
    public void ip$setPortalSide(@Nullable Direction side) {
        ip$portalSide = side;
    }
    
    @Override
    public float ip$getPortalCapacity() {
        return ip$portalCapacity;
    }
    
    @Override
    public void ip$setPortalCapacity(float capacity) {
        ip$portalCapacity = capacity;
    }
    
    @Override
    public float ip$getPortalLoad() {
        return ip$portalLoad;
    }
    
    @Override
    public void ip$setPortalLoad(float load) {
        ip$portalLoad = load;
    }
    
    @Override
    public float ip$getNetworkCapacity() {
        return capacity;
    }
    
    @Override
    public float ip$getNetworkStress() {
        return stress;
    }
    
    /**
     * All three must hold: a non-zero speed, a side, and a source exactly one block away on that
     * side. For an end at 0,64,0 with side EAST, the source must be 1,64,0; any other source, or
     * none, returns false.
     */
    @Override
    public boolean ip$isPortalDriven() {
        return ip$portalSpeed != 0 && ip$portalSide != null && source != null
            && source.equals(((KineticBlockEntity) (Object) this).getBlockPos().relative(ip$portalSide));
    }
    
    /**
     * Skips Create's kinetic validation for an end driven through a portal, so its
     * source on the portal side is kept.
     */
    @Inject(method = "validateKinetics", at = @At("HEAD"), cancellable = true)
    private void ip$keepPortalSource(CallbackInfo ci) {
        if (ip$isPortalDriven()) {
            ci.cancel();
        }
    }
    
    @Inject(method = "initialize", at = @At("TAIL"))
    private void ip$findPortal(CallbackInfo ci) {
        IPCreatePortalShafts.onInitialize((KineticBlockEntity) (Object) this);
    }
    
    @Inject(method = "write", at = @At("TAIL"))
    private void ip$write(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        // Client packets never carry portal state, and an end with nothing to save writes no
        // sub-tag at all.
        if (clientPacket || !ip$hasPortalState()) {
            return;
        }
        CompoundTag tag = new CompoundTag();
        // Speed and side are saved only as a pair, the side as its 3D data value; zero capacity or
        // load is left out.
        if (ip$portalSpeed != 0 && ip$portalSide != null) {
            tag.putFloat("Speed", ip$portalSpeed);
            tag.putInt("Side", ip$portalSide.get3DDataValue());
        }
        if (ip$portalCapacity != 0) {
            tag.putFloat("Capacity", ip$portalCapacity);
        }
        if (ip$portalLoad != 0) {
            tag.putFloat("Load", ip$portalLoad);
        }
        compound.put(ip$TAG, tag);
    }
    
    @Inject(method = "read", at = @At("RETURN"))
    private void ip$read(CompoundTag compound, HolderLookup.Provider registries, boolean clientPacket, CallbackInfo ci) {
        if (clientPacket) {
            return;
        }
        // All four are cleared first, so a save without the sub-tag, or a block entity that was
        // moved, keeps no portal state from before.
        ip$portalSpeed = 0;
        ip$portalSide = null;
        ip$portalCapacity = 0;
        ip$portalLoad = 0;
        // Restore only in place, never after the block entity was moved.
        if (wasMoved || !compound.contains(ip$TAG)) {
            return;
        }
        CompoundTag tag = compound.getCompound(ip$TAG);
        if (tag.contains("Speed") && tag.contains("Side")) {
            ip$portalSpeed = tag.getFloat("Speed");
            ip$portalSide = Direction.from3DDataValue(tag.getInt("Side"));
        }
        // A missing Capacity or Load entry reads back as 0, matching write, which leaves zero
        // values out.
        ip$portalCapacity = tag.getFloat("Capacity");
        ip$portalLoad = tag.getFloat("Load");
        
        // This runs at RETURN, so source holds whatever the original read left. A saved speed
        // whose side does not lead to that source is dropped, but the load is kept.
        if (ip$portalSpeed != 0 && !ip$isPortalDriven()) {
            // Stale drive state: drop speed, side and capacity.
            ip$portalSpeed = 0;
            ip$portalSide = null;
            ip$portalCapacity = 0;
        }
    }
    
}
