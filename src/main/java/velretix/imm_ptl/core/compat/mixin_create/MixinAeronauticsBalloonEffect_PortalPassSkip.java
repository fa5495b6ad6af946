/*
 * Cancels the level-stage hook of Aeronautics' balloon effect renderer while PortalRendering
 * reports a portal being drawn, so the overlay only appears outside portal passes. With require =
 * 0, Aeronautics is left untouched if the hook is missing.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

// Skips Aeronautics' hot-air balloon overlay while a portal is being rendered.
@Mixin(targets = "dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.effect.ClientBalloonEffectRenderer",
    remap = false)
public class MixinAeronauticsBalloonEffect_PortalPassSkip {
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();

    /**
     * The flag is static and never reset, so the debug line appears at most once per run.
     */
    @Unique
    private static boolean ip_logged = false;

    @Inject(method = "onRenderLevelStage", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ip_skipInPortalPass(CallbackInfo ci) {
        if (!PortalRendering.isRendering()) {
            return;
        }
        if (!ip_logged) {
            ip_logged = true;
            ip_LOGGER.debug("[IPBalloonEffect] skipping Aeronautics' hot-air overlay in a portal "
                + "pass");
        }
        // Cancelling at HEAD skips the whole hook for every stage it is called for during a portal
        // pass.
        ci.cancel();
    }
}
