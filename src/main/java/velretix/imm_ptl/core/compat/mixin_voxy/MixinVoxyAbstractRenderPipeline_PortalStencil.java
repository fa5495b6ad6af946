/*
 * Hands control to IPVoxyPortalView just before Voxy's transformBlitDepth calls
 * FullscreenBlit.blit(). @Pseudo with a string target lets this mixin load even when that Voxy
 * class is absent.
 */
package velretix.imm_ptl.core.compat.mixin_voxy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.voxy_integration.IPVoxyPortalView;

/**
 * Before Voxy's fullscreen composite blit, limit it to the area of the portal being rendered.
 */
@Pseudo
@Mixin(targets = "me.cortex.voxy.client.core.AbstractRenderPipeline", remap = false)
public class MixinVoxyAbstractRenderPipeline_PortalStencil {
	
	/**
	 * The injection point is the blit() invoke itself, so the limit is set after earlier setup in
	 * transformBlitDepth but before the composite draws.
	 */
	@Inject(
		method = "transformBlitDepth",
		at = @At(
			value = "INVOKE",
			target = "Lme/cortex/voxy/client/core/rendering/post/FullscreenBlit;blit()V"
		),
		require = 0
	)
	private static void ip_limitCompositeToPortal(CallbackInfo ci) {
		IPVoxyPortalView.limitCompositeToPortal();
	}
}
