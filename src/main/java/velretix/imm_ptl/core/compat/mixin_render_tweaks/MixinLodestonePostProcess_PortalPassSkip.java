/*
 * Lodestone's post-processing hooks both route through one shared check. During portal rendering,
 * it cancels the call at its head and writes a single debug line the first time. Outside portal
 * rendering both calls run untouched.
 */
package velretix.imm_ptl.core.compat.mixin_render_tweaks;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Skips Lodestone's post processing during portal passes. Both entry points are cancelled:
 * {@code onWorldRenderLast} runs the effect chain, {@code copyDepthBuffer} copies the depth buffer.
 */
@Mixin(targets = "team.lodestar.lodestone.systems.postprocess.PostProcessHandler", remap = false)
public class MixinLodestonePostProcess_PortalPassSkip {
	@Unique
	private static final Logger ip_LOGGER = LogUtils.getLogger();
	
	/**
	 * Static flag shared by both hooks, so only the first skipped call of either kind is logged.
	 */
	@Unique
	private static boolean ip_logged = false;
	
	@Inject(method = "onWorldRenderLast", at = @At("HEAD"), cancellable = true, require = 0)
	private static void ip_skipEffectsInPortalPass(CallbackInfo ci) {
		ip_skipInPortalPass(ci);
	}
	
	@Inject(method = "copyDepthBuffer", at = @At("HEAD"), cancellable = true, require = 0)
	private static void ip_skipDepthCopyInPortalPass(CallbackInfo ci) {
		ip_skipInPortalPass(ci);
	}
	
	@Unique
	private static void ip_skipInPortalPass(CallbackInfo ci) {
		// Outside portal rendering the helper returns without cancelling, so the normal pass runs
		// unchanged.
		if (!PortalRendering.isRendering()) {
			return;
		}
		if (!ip_logged) {
			ip_logged = true;
			ip_LOGGER.debug("[IPLodestone] skipping Lodestone post-processing in a portal pass");
		}
		ci.cancel();
	}
}
