/*
 * Before Flywheel's afterEntities work, and only outside portal rendering, FrameUniforms.update is
 * called with the current render context. Two static flags make each debug message appear at most
 * once per run: one for the first successful restore and one for the first failure. Any Throwable
 * from the update is caught, so a failure here does not stop the entity pass.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.api.backend.RenderContext;
import dev.engine_room.flywheel.backend.engine.uniform.FrameUniforms;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

// Re-uploads Flywheel's frame uniforms before main-view entity draws, so that
// state left over from portal passes does not leak into the main view.
@Mixin(
    targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl$RenderDispatcherImpl",
    remap = false
)
public class MixinFlywheelRenderDispatcher_PortalPassSkip {
    /**
     * Static, and so shared by every dispatcher instance, like the two flags below.
     */
    @Unique
    private static final Logger ip_LOGGER = LogUtils.getLogger();

    /**
     * Set after the first successful restore so the confirmation message is logged only once.
     */
    @Unique
    private static boolean ip_logged = false;

    /**
     * Latched on the first caught failure so later failures stay silent. It only gates logging, so
     * the restore is still attempted on every call.
     */
    @Unique
    private static boolean ip_restoreFailed = false;

    /**
     * HEAD, so the uniforms are refreshed before any entity draw in this pass.
     */
    @Inject(method = "afterEntities", at = @At("HEAD"), require = 0, expect = 0)
    private void ip_restoreMainFrameState(RenderContext ctx, CallbackInfo ci) {
        // Catching Throwable covers errors as well as exceptions raised by the update.
        try {
            // Inside a portal view, the return leaves the uniforms as the portal pass set them.
            if (PortalRendering.isRendering()) {
                // Portal passes keep their own camera matrix.
                return;
            }
            // Runs on every main-view afterEntities call, not just the first.
            FrameUniforms.update(ctx);

            // Logging comes after the update, so the message appears only once an update has
            // returned without throwing.
            if (!ip_logged) {
                ip_logged = true;
                ip_LOGGER.debug(
                    "[IPFlywheelPortalFix] flywheel now renders inside portal views; " +
                        "main-view frame uniforms restored before each main draw"
                );
            }
        }
        catch (Throwable t) {
            // Only the first failure is logged, using String.valueOf so a throwable's text is
            // written without a stack trace.
            if (!ip_restoreFailed) {
                ip_restoreFailed = true;
                ip_LOGGER.debug("[IPFlywheelPortalFix] frame-uniform restore unavailable: {}", String.valueOf(t));
            }
        }
    }
}
