/*
 * Widens Create's test for whether a player can reach a contraption block. At method entry, a
 * player in a different level than the contraption gets the answer from
 * IPCreateTrainControls.canReach in place of the stock test. At return, a same-level carriage that
 * the stock test refused gets a second check through the same helper. Stopping control of a
 * carriage is passed to IPCreateTrainControls.onStop without changing it, and require = 0 lets any
 * missing target skip silently.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateTrainControls;

/**
 * Lets a player reach a cross-dimension train's own controls ({@code AbstractContraptionEntity.canInteractWithBlock}).
 */
@Mixin(value = AbstractContraptionEntity.class, remap = false)
public class MixinAbstractContraptionEntity_TrainControls {

    @Inject(method = "canInteractWithBlock(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/Vec3;D)Z",
        at = @At("HEAD"), cancellable = true, require = 0, expect = 0)
    private void ip_reachThroughPortal(Player player, Vec3 localPos, double maxDistance, CallbackInfoReturnable<Boolean> cir) {
        AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
        // Levels are compared by object identity, and this HEAD override applies to any
        // AbstractContraptionEntity, not only to carriages.
        if (player.level() == self.level()) {
            return; // same dimension: vanilla applies
        }
        cir.setReturnValue(IPCreateTrainControls.canReach(self, player, localPos, maxDistance));
    }

    @Inject(method = "canInteractWithBlock(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/phys/Vec3;D)Z",
        at = @At("RETURN"), cancellable = true, require = 0, expect = 0)
    private void ip_reachThroughPortalWithin(Player player, Vec3 localPos, double maxDistance, CallbackInfoReturnable<Boolean> cir) {
        AbstractContraptionEntity self = (AbstractContraptionEntity) (Object) this;
        // A true stock result is never narrowed; only refusals are reconsidered.
        if (cir.getReturnValueZ()) {
            return; // already allowed
        }
        if (!(self instanceof CarriageContraptionEntity)) {
            return;
        }
        if (player.level() != self.level()) {
            return; // cross-dimension: handled at HEAD
        }
        // For example, if the stock test returns false for a carriage in the player's own level,
        // canReach decides and its answer replaces the false.
        cir.setReturnValue(IPCreateTrainControls.canReach(self, player, localPos, maxDistance));
    }

    @Inject(method = "stopControlling", at = @At("HEAD"), require = 0, expect = 0)
    private void ip_logStop(BlockPos controlsLocalPos, CallbackInfo ci) {
        // This runs before Create's own stopControlling code and does not cancel it.
        if ((Object) this instanceof CarriageContraptionEntity carriage) {
            IPCreateTrainControls.onStop(carriage, controlsLocalPos);
        }
    }
}
