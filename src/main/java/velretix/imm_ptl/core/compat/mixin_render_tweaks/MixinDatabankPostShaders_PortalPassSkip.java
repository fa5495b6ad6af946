/*
 * Cancels Databank's level-stage handler at its head whenever a portal view is being rendered.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Skips Databank's post shader effects during portal rendering.
 */
@Mixin(targets = "com.cmdpro.databank.shaders.PostShaderManager", remap = false)
public class MixinDatabankPostShaders_PortalPassSkip {
	/**
	 * The handler reads no stage argument, so it cancels every stage while
	 * PortalRendering.isRendering() is true.
	 */
	@Inject(method = "onRenderLevelStage", at = @At("HEAD"), cancellable = true, require = 0)
	private static void ip_skipEffectsInPortalPass(CallbackInfo ci) {
		if (PortalRendering.isRendering()) {
			ci.cancel();
		}
	}
}
