/*
 * Wraps three calls that Create's tickContraption makes, the sync-data approach, the anchor update
 * and the bogey angle update, and lets each run only when IPCreateClientCarriageDriver.drives
 * accepts the carriage and entity. A refused call is dropped with nothing put in its place. Each
 * wrap asks drives again with its own arguments, so the three checks are independent.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageSyncData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPCreateClientCarriageDriver;

/**
 * Only the copy that drives a carriage advances its shared state.
 */
@Mixin(value = CarriageContraptionEntity.class, remap = false)
public class MixinCarriageContraptionEntity_OneClientDriver {
    
    /**
     * With require and expect at zero the mixin still loads when this call is not found, and
     * tickContraption then runs unwrapped.
     */
    @WrapOperation(method = "tickContraption",
        at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/entity/CarriageSyncData;approach(Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;Lcom/simibubi/create/content/trains/entity/Carriage;F)V"),
        require = 0, expect = 0)
    private void ip_approachOnlyAsDriver(
        CarriageSyncData data, CarriageContraptionEntity entity, Carriage carriage, float partial,
        Operation<Void> original
    ) {
        // The wrapped call returns void, so skipping it needs no substitute value.
        if (IPCreateClientCarriageDriver.drives(carriage, entity)) {
            original.call(data, entity, carriage, partial);
        }
    }

    @WrapOperation(method = "tickContraption",
        at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/entity/Carriage;updateContraptionAnchors()V"),
        require = 0, expect = 0)
    private void ip_anchorsOnlyAsDriver(Carriage carriage, Operation<Void> original) {
        // This call carries no entity argument, so the mixin instance is cast through Object to
        // the entity it is applied to.
        if (IPCreateClientCarriageDriver.drives(carriage, (CarriageContraptionEntity) (Object) this)) {
            original.call(carriage);
        }
    }

    @WrapOperation(method = "tickContraption",
        at = @At(value = "INVOKE",
            target = "Lcom/simibubi/create/content/trains/entity/CarriageBogey;updateAngles(Lcom/simibubi/create/content/trains/entity/CarriageContraptionEntity;D)V"),
        require = 0, expect = 0)
    private void ip_wheelsOnlyAsDriver(
        CarriageBogey bogey, CarriageContraptionEntity entity, double distanceMoved,
        Operation<Void> original
    ) {
        // The call passes no carriage, so it is read from entity.getCarriage() for the drives
        // check.
        if (IPCreateClientCarriageDriver.drives(entity.getCarriage(), entity)) {
            original.call(bogey, entity, distanceMoved);
        }
    }
}
