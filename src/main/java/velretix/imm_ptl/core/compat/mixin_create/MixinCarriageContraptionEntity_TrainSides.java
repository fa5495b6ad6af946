/*
 * Gives each carriage entity a train-side string kept in synced entity data and exposes it through
 * IPCarriageSideHolder; IPPortalTeleportExempt is implemented with no methods added here.
 * bindCarriage is cancelled at its head while IPCreateTrainSides.waitsForSide holds for this
 * entity, its shadowed trainId and its carriageIndex. In tickContraption, bindCarriage,
 * setCarriage and onClientRemoval, every getDimensional lookup is answered by
 * IPCreateTrainSides.recordOf when that finds a record, otherwise by Create's per-level record.
 * IP_TRAIN_SIDE is registered by the TAIL injection into defineSynchedData, which runs before any
 * get or set of it.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.IPPortalTeleportExempt;
import velretix.imm_ptl.core.compat.create_integration.IPCarriageSideHolder;
import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainSides;

/**
 * remap false keeps the target member names as written, since they are Create's names and not
 * Minecraft's mapped ones.
 */
@Mixin(value = CarriageContraptionEntity.class, remap = false)
public class MixinCarriageContraptionEntity_TrainSides
    implements IPCarriageSideHolder, IPPortalTeleportExempt {
    
    /**
     * Shadow of Create's train id, passed to waitsForSide.
     */
    @Shadow
    private UUID trainId;
    /**
     * Shadow of the carriage's index in its train, passed to waitsForSide.
     */
    @Shadow
    private int carriageIndex;
    
    // binding waits until the side of this copy is known
    @Inject(method = "bindCarriage", at = @At("HEAD"), cancellable = true)
    private void ip_waitForSide(CallbackInfo ci) {
        // Cancelling at HEAD skips the whole bindCarriage body for this call.
        if (IPCreateTrainSides.waitsForSide((CarriageContraptionEntity) (Object) this, trainId, carriageIndex)) {
            ci.cancel();
        }
    }
    
    /**
     * The train side of this copy, synced through the entity data.
     */
    @Unique
    private static final EntityDataAccessor<String> IP_TRAIN_SIDE = SynchedEntityData.defineId(
        CarriageContraptionEntity.class, EntityDataSerializers.STRING
    );
    
    @Inject(method = "defineSynchedData", at = @At("TAIL"))
    private void ip_defineSide(SynchedEntityData.Builder builder, CallbackInfo ci) {
        // Every entity holds the empty string here until ip_setTrainSide writes a value.
        builder.define(IP_TRAIN_SIDE, "");
    }
    
    @Override
    public String ip_getTrainSide() {
        // On a client this returns the value last synced from the server or set locally.
        return ((CarriageContraptionEntity) (Object) this).getEntityData().get(IP_TRAIN_SIDE);
    }
    
    /**
     * A value set on the server is sent to tracking clients with the entity data; a value set on a
     * client changes only that client's copy.
     */
    @Override
    public void ip_setTrainSide(String side) {
        ((CarriageContraptionEntity) (Object) this).getEntityData().set(IP_TRAIN_SIDE, side);
    }

    // each copy uses its own record, falling back to Create's record of the dimension
    @WrapOperation(method = {"tickContraption", "bindCarriage", "setCarriage", "onClientRemoval"}, at = @At(
        value = "INVOKE",
        target = "Lcom/simibubi/create/content/trains/entity/Carriage;getDimensional(Lnet/minecraft/world/level/Level;)Lcom/simibubi/create/content/trains/entity/Carriage$DimensionalCarriageEntity;"
    ))
    private Carriage.DimensionalCarriageEntity ip_ownRecord(
        Carriage carriage, Level level,
        Operation<Carriage.DimensionalCarriageEntity> original
    ) {
        // recordOf is asked with this entity, so two copies of one carriage can get different
        // records from the same lookup.
        var own = IPCreateTrainSides.recordOf(carriage, (CarriageContraptionEntity) (Object) this);
        // A null from recordOf leaves Create's lookup to run with the original level, which keeps
        // stock behaviour for entities without a record.
        return own != null ? own : original.call(carriage, level);
    }
}
