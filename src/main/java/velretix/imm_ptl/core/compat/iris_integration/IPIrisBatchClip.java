package velretix.imm_ptl.core.compat.iris_integration;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.render.CrossPortalEntityRenderer;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Applies portal front clipping to Iris's deferred entity flush.
 * <p>
 * While a portal is being rendered, {@link #aroundFlush} marks entities as rendered normally and sets up
 * inner clipping with the active clipping plane and the current modelview matrix for the duration of
 * the flush, then restores the previous flags. Outside portal rendering, or on nested calls, the flush
 * runs unchanged.
 */
public final class IPIrisBatchClip {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Re-entrancy depth. {@link #aroundFlush} only sets the render-state flags on the outermost call,
     * so a nested flush does not toggle them again and corrupt state.
     */
    private static int depth = 0;

    private static boolean logged = false;

    private IPIrisBatchClip() {
    }

    public static void aroundFlush(Runnable flush) {
        // Clipping is set up only on the outermost call, and only while a portal pass is in
        // progress.
        if (depth <= 0 && PortalRendering.isRendering()) {
            boolean prevIsRenderingEntityNormally = CrossPortalEntityRenderer.isRenderingEntityNormally;
            boolean prevFrontClippingEnabled = FrontClipping.isClippingEnabled;

            depth++;
            try {
                CrossPortalEntityRenderer.isRenderingEntityNormally = true;
                FrontClipping.setupInnerClipping(
                    PortalRendering.getActiveClippingPlane(),
                    new Matrix4f(RenderSystem.getModelViewMatrix()),
                    0
                );

                if (!logged) {
                    logged = true;
                    LOGGER.debug(
                        "[IPIrisBatchClip] clipping Iris's deferred entity flush in a portal pass "
                            + "(clip plane enabled: {})",
                        FrontClipping.isClippingEnabled
                    );
                }

                flush.run();
            }
            finally {
                depth--;
                CrossPortalEntityRenderer.isRenderingEntityNormally = prevIsRenderingEntityNormally;
                // Clipping is turned off only if it was off before. If it was already on, the
                // inner clipping set above stays in place after the flush.
                if (!prevFrontClippingEnabled) {
                    FrontClipping.disableClipping();
                }
            }
        }
        else {
            depth++;
            try {
                flush.run();
            }
            finally {
                depth--;
            }
        }
    }
}
