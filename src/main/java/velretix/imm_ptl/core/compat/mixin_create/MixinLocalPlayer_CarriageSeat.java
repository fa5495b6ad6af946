package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.create_integration.IPCreateSeatedView;

/**
 * Notifies {@link IPCreateSeatedView} when the local player successfully starts
 * riding a Create {@link CarriageContraptionEntity}.
 *
 * <p>{@code require = 0, expect = 0}: the mixin stays inert if the target is missing.
 */
@Mixin(LocalPlayer.class)
public class MixinLocalPlayer_CarriageSeat {
    
    /**
     * Checked at RETURN so that only a successful start of riding is acted on.
     */
    @Inject(method = "startRiding", at = @At("RETURN"), require = 0, expect = 0)
    private void ip_placeOnCarriageSeat(Entity vehicle, boolean force, CallbackInfoReturnable<Boolean> cir) {
        // The return value is false when riding was refused; a refused seat causes no view change.
        if (cir.getReturnValueZ() && vehicle instanceof CarriageContraptionEntity train) {
            IPCreateSeatedView.onSeated((LocalPlayer) (Object) this, train);
        }
    }
    
}
