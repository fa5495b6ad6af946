package velretix.imm_ptl.core.compat.iris_compatibility;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

/**
 * Copies the depth of the portal framebuffer back into the main framebuffer, so the held item is
 * depth-tested against that depth and is not clipped at the portal plane.
 */
public final class IPIrisHandDepthFix {
    private static final Logger LOGGER = LogUtils.getLogger();

    // OpenGL constants
    private static final int GL_READ_FRAMEBUFFER = 0x8CA8;
    private static final int GL_DRAW_FRAMEBUFFER = 0x8CA9;
    private static final int GL_READ_FRAMEBUFFER_BINDING = 0x8CAA;
    private static final int GL_DRAW_FRAMEBUFFER_BINDING = 0x8CA6;
    /**
     * Only depth is copied; color and stencil in the main framebuffer keep their values.
     */
    private static final int GL_DEPTH_BUFFER_BIT = 0x00000100;
    private static final int GL_NEAREST = 0x2600;

    /**
     * These flags log success and failure once each, no matter how often the method runs.
     */
    private static boolean loggedSuccess = false;
    private static boolean loggedFailure = false;

    private IPIrisHandDepthFix() {
    }

    /**
     * Blit the depth of {@code portalTarget} into {@code main}. Both targets must have the same size.
     * The previous read and draw framebuffer bindings are restored afterwards.
     */
    public static void restorePortalDepth(RenderTarget main, RenderTarget portalTarget) {
        if (main == null || portalTarget == null) {
            return;
        }

        int width = main.viewWidth;
        int height = main.viewHeight;
        if (width <= 0 || height <= 0) {
            return;
        }
        // the blit copies the same region on both sides, so the sizes must match
        if (portalTarget.viewWidth != width || portalTarget.viewHeight != height) {
            return;
        }

        int prevRead = 0;
        int prevDraw = 0;
        try {
            prevRead = GL11.glGetInteger(GL_READ_FRAMEBUFFER_BINDING);
            prevDraw = GL11.glGetInteger(GL_DRAW_FRAMEBUFFER_BINDING);
            // start from a clean error so the check below only sees this blit's error
            GL11.glGetError();

            // The portal target is the read source and main is the draw destination; swapping them
            // would copy the other way.
            GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, portalTarget.frameBufferId);
            GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, main.frameBufferId);
            // GL_NEAREST is the only filter allowed for a depth blit, and with equal rectangles no
            // scaling happens anyway.
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GL_DEPTH_BUFFER_BIT, GL_NEAREST);

            int error = GL11.glGetError();
            if (error != GL11.GL_NO_ERROR) {
                if (!loggedFailure) {
                    loggedFailure = true;
                    LOGGER.debug("[IPIrisHandDepth] depth copy back to the main framebuffer failed (GL error 0x{}); the held item may be clipped by nearby portals", Integer.toHexString(error));
                }
            }
            else if (!loggedSuccess) {
                loggedSuccess = true;
                LOGGER.debug("[IPIrisHandDepth] portal depth copied back to the main framebuffer; held item will not be clipped at the portal plane");
            }
        }
        catch (Throwable t) {
            // best effort only: never break rendering over this
        }
        finally {
            // restore the previous framebuffer bindings so the render state is left untouched
            try {
                // Read and draw bindings are restored separately because they may have pointed at
                // different framebuffers.
                GL30.glBindFramebuffer(GL_READ_FRAMEBUFFER, prevRead);
                GL30.glBindFramebuffer(GL_DRAW_FRAMEBUFFER, prevDraw);
            }
            catch (Throwable ignore) {
            }
        }
    }
}
