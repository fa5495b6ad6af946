package velretix.imm_ptl.core.compat.mixin_voxy;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import java.util.function.Consumer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.voxy_integration.IPVoxyPortalView;

/**
 * Roxy wraps the render-generation result consumer. Results go through Roxy's consumer only for the
 * service Roxy treats as active; other services get the original consumer directly.
 */
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.rendering.building.RenderGenerationService", remap = false)
public class MixinVoxyRenderGenerationService_PortalSideResults {
	
	@WrapOperation(
		method = "setResultConsumer",
		at = @At(
			value = "INVOKE",
			target = "Lnet/rasanovum/roxy/patch/RoxyVoxyRenderPatch;wrapResultConsumer(Ljava/util/function/Consumer;)Ljava/util/function/Consumer;"
		),
		require = 0
	)
	private Consumer<?> ip_acceptPortalSideResults(Consumer<?> consumer, Operation<Consumer<?>> original) {
		// Roxy's wrapped consumer is built once; the choice between the two happens per result.
		Consumer<?> guarded = original.call(consumer);
		// Without both consumers there is nothing to choose between
		if (consumer == null || guarded == null) {
			return guarded;
		}
		
		// Captures this service so the lambda can ask, at delivery time, whether it is Roxy's
		// active one.
		Object service = this;
		Consumer<Object> direct = (Consumer<Object>) consumer;
		Consumer<Object> roxy = (Consumer<Object>) guarded;
		// The check runs for each result, so a service can switch between Roxy's consumer and the
		// direct one after setup.
		return result -> {
			if (IPVoxyPortalView.isRoxyActiveService(service)) {
				roxy.accept(result);
			} else {
				direct.accept(result);
			}
		};
	}
}
