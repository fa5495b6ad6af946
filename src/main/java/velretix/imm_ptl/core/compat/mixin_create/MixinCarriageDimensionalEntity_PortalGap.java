/*
 * Changes Create's per-dimension carriage record in three places. createEntity is cancelled with a
 * warning when positionAnchor is set but not finite, and a new carriage entity is moved by
 * IPCreateCarriageCrossing.shift before addFreshEntity. In alignEntity the position given to
 * setPos gets the same shift, the shift is traced, and on clients onAligned runs right after
 * setPos, then follow runs at the method's return. So on a client each alignment runs shift,
 * trace, setPos, onAligned and follow, in that order.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossing;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCarriageCrossingClient;
import velretix.imm_ptl.core.compat.create_integration.IPCreateCrossingTrace;

/**
 * The target is named by string because the record is a nested class of Carriage.
 */
@Mixin(targets = "com.simibubi.create.content.trains.entity.Carriage$DimensionalCarriageEntity", remap = false)
public class MixinCarriageDimensionalEntity_PortalGap {
    /**
     * Static logger shared by all records, used only for the refused-copy warning.
     */
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();
    
    /**
     * Shadow of Create's anchor, checked before a copy is created.
     */
    @Shadow
    public Vec3 positionAnchor;
    
    // no copy is created at a non-finite anchor
    @Inject(method = "createEntity", at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void ip_noCopyAtInvalidPosition(Level level, boolean loadPassengers, CallbackInfo ci) {
        // A null anchor is not refused here; only a set anchor with a non-finite coordinate
        // cancels.
        if (positionAnchor != null && !IPCreateCarriageCrossing.isFinite(positionAnchor)) {
            ip_LOGGER.warn(
                "[IPTrainCrossing] not creating a carriage copy in {} at invalid position {}",
                level.dimension().location(), positionAnchor
            );
            // Cancelling at HEAD skips all of createEntity, so no entity is built or added.
            ci.cancel();
        }
    }
    
    // the aligned position is moved by the crossing's shift
    @WrapOperation(method = "alignEntity", at = @At(
        value = "INVOKE",
        target = "Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;setPos(Lnet/minecraft/world/phys/Vec3;)V"
    ), require = 0, expect = 0)
    private void ip_closePortalGap(
        CarriageContraptionEntity entity, Vec3 position, Operation<Void> original
    ) {
        // The mixin instance is cast through Object to the record it is applied to.
        Carriage.DimensionalCarriageEntity dce = (Carriage.DimensionalCarriageEntity) (Object) this;
        // The shift is computed afresh on every alignment from the entity and this record.
        Vec3 shift = IPCreateCarriageCrossing.shift(entity, dce);
        IPCreateCrossingTrace.shift(entity, shift);
        // A null position passes through unchanged instead of having the shift added.
        original.call(entity, position == null ? null : position.add(shift));
        // onAligned runs only on the client, after the shifted position is set.
        if (entity.level().isClientSide()) {
            IPCreateCarriageCrossingClient.onAligned(
                entity, IPCreateCarriageCrossing.of(entity, dce)
            );
        }
    }
    
    /**
     * On the client the aligned copy then follows through the portal.
     */
    @Inject(method = "alignEntity", at = @At("RETURN"), require = 0, expect = 0)
    private void ip_followThroughPortal(CarriageContraptionEntity entity, CallbackInfo ci) {
        if (entity.level().isClientSide()) {
            // This runs at RETURN, after the shifted setPos and any onAligned call above.
            IPCreateCarriageCrossingClient.follow(entity);
        }
    }
    
    /**
     * A new copy is spawned at its shifted position.
     */
    @WrapOperation(method = "createEntity", at = @At(
        value = "INVOKE",
        target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"
    ), require = 0, expect = 0)
    private boolean ip_spawnShifted(
        ServerLevel level, Entity entity, Operation<Boolean> original
    ) {
        // Entities other than carriage entities are added unchanged.
        if (entity instanceof CarriageContraptionEntity carriageEntity) {
            Vec3 shift = IPCreateCarriageCrossing.shift(
                carriageEntity, (Carriage.DimensionalCarriageEntity) (Object) this
            );
            // This is an identity test, so only the Vec3.ZERO constant itself skips the move; any
            // other zero vector moves the entity by nothing.
            if (shift != Vec3.ZERO) {
                // The move happens before addFreshEntity, so the entity enters the level at the
                // shifted position.
                entity.moveTo(entity.position().add(shift));
            }
        }
        // The original result of addFreshEntity is returned unchanged.
        return original.call(level, entity);
    }
}
