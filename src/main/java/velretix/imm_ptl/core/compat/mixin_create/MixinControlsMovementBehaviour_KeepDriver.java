/*
 * Wraps the stopControlling call inside Create's ControlsMovementBehaviour.stopMoving, so the
 * integration decides per entity whether the driver is released. When
 * IPCreateTrainControls.stopsDriverOnRemoval returns false, the call is dropped and the player
 * keeps controlling.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.actors.trainControls.ControlsMovementBehaviour;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainControls;

// stopMoving() only ends driving when the integration says the driver should
// be stopped on removal.
@Mixin(value = ControlsMovementBehaviour.class, remap = false)
public class MixinControlsMovementBehaviour_KeepDriver {
    
    /**
     * WrapOperation replaces only this one call site, so the rest of stopMoving runs unchanged.
     */
    @WrapOperation(
        method = "stopMoving",
        at = @At(
            value = "INVOKE",
            target = "Lcom/simibubi/create/content/contraptions/AbstractContraptionEntity;stopControlling(Lnet/minecraft/core/BlockPos;)V"
        ),
        require = 0, expect = 0
    )
    private void ip_keepDriver(AbstractContraptionEntity entity, BlockPos controlsPos, Operation<Void> original) {
        // original.call runs Create's own stopControlling with the same entity and controls
        // position. Skipping it leaves the controlling state as it was.
        if (IPCreateTrainControls.stopsDriverOnRemoval(entity)) {
            original.call(entity, controlsPos);
        }
    }
}
