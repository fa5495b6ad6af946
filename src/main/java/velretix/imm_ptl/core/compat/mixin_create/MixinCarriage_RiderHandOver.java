/*
 * Runs the rider hand-over between a carriage's sides once per manageEntities call, after Create
 * has finished its own entity work. When the head hook in the train-sides mixin cancels
 * manageEntities, this tail hook does not run either.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.Carriage;

import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateRiderHandOver;

/** Hands riders over between the carriage's sides after Create manages its entities. */
@Mixin(value = Carriage.class, remap = false)
public class MixinCarriage_RiderHandOver {
	@Inject(
		method = "manageEntities",
		at = @At("TAIL"),
		require = 0, expect = 0
	)
	private void ip_handOverRidersAtPlane(Level level, CallbackInfo ci) {
		IPCreateRiderHandOver.tick((Carriage) (Object) this, level);
	}
}
