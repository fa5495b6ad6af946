package velretix.imm_ptl.core.compat.iris_compatibility;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.slf4j.Logger;

/**
 * Makes the deferred framebuffer's packed depth-stencil texture use the same internal format as the
 * main framebuffer's depth texture, so that a depth blit between the two framebuffers is legal.
 * 
 * <p>Only the depth texture is replaced, and only when both textures already use a packed
 * depth-stencil format ({@code GL_DEPTH24_STENCIL8} or {@code GL_DEPTH32F_STENCIL8}). Color attachments
 * are untouched.
 */
public final class IPIrisDepthFormatFix {
    private static final Logger LOGGER = LogUtils.getLogger();

    // OpenGL constants
    private static final int GL_TEXTURE_INTERNAL_FORMAT = 0x1003;
    private static final int GL_DEPTH24_STENCIL8 = 0x88F0;
    private static final int GL_DEPTH32F_STENCIL8 = 0x8CAD;
    private static final int GL_DEPTH_STENCIL = 0x84F9;
    private static final int GL_UNSIGNED_INT_24_8 = 0x84FA;
    private static final int GL_FLOAT_32_UNSIGNED_INT_24_8_REV = 0x8DAD;
    private static final int GL_TEXTURE_BINDING_2D = 0x8069;
    private static final int GL_PIXEL_UNPACK_BUFFER = 0x88EC;
    private static final int GL_PIXEL_UNPACK_BUFFER_BINDING = 0x88EF;

    /**
     * Each flag keeps its message to a single log per session, so a per-frame call does not flood
     * the log.
     */
    private static boolean loggedSuccess = false;
    private static boolean loggedGiveUp = false;

    private IPIrisDepthFormatFix() {
    }

    /**
     * Make the deferred framebuffer's depth-stencil texture match the main framebuffer's depth format.
     * It uses plain OpenGL calls and restores the previous texture and unpack buffer bindings.
     */
    public static void matchDeferredDepthFormat(RenderTarget main, RenderTarget deferred) {
        if (main == null || deferred == null) {
            return;
        }

        int deferredDepth = deferred.getDepthTextureId();
        int mainDepth = main.getDepthTextureId();
        // A texture id of zero or below means no depth texture is attached, so there is nothing to
        // compare or replace.
        if (deferredDepth <= 0 || mainDepth <= 0) {
            return;
        }

        int width = deferred.viewWidth;
        int height = deferred.viewHeight;
        if (width <= 0 || height <= 0) {
            return;
        }

        int prevTex = 0;
        int prevUnpackBuffer = 0;
        try {
            prevTex = GL11.glGetInteger(GL_TEXTURE_BINDING_2D);
            // replacing the image below must not be interpreted as current-PBO pixel offsets
            prevUnpackBuffer = GL11.glGetInteger(GL_PIXEL_UNPACK_BUFFER_BINDING);

            // This binds each texture in turn to GL_TEXTURE_2D; the finally block puts the saved
            // binding back.
            int mainFormat = getInternalFormat(mainDepth);
            int deferredFormat = getInternalFormat(deferredDepth);

            // When the formats already match, the blit is legal and the texture is left as it is,
            // so repeated calls cost only two queries.
            if (mainFormat == deferredFormat) {
                return;
            }
            if (!isPackedDepthStencil(mainFormat) || !isPackedDepthStencil(deferredFormat)) {
                // only packed depth-stencil formats are handled here
                if (!loggedGiveUp) {
                    loggedGiveUp = true;
                    LOGGER.debug("[IPIrisDepthFix] not converting: main depth 0x{}, deferred depth 0x{} - need both to be packed depth+stencil",
                        Integer.toHexString(mainFormat), Integer.toHexString(deferredFormat));
                }
                return;
            }

            // The pixel type has to pair with the internal format: 32F depth goes with
            // GL_FLOAT_32_UNSIGNED_INT_24_8_REV, and 24-bit depth goes with GL_UNSIGNED_INT_24_8.
            int type = (mainFormat == GL_DEPTH32F_STENCIL8) ? GL_FLOAT_32_UNSIGNED_INT_24_8_REV : GL_UNSIGNED_INT_24_8;

            // With a pixel unpack buffer bound, the null data pointer would be read as offset zero
            // into that buffer rather than as no data.
            if (prevUnpackBuffer != 0) {
                GL15.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
            }
            // no data is provided, so the pixel format and type are only informational here
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, deferredDepth);
            // This reallocates level 0 at the deferred target's view size and discards its old
            // contents, so it must run before anything is drawn into the texture this frame.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, mainFormat, width, height, 0, GL_DEPTH_STENCIL, type, (ByteBuffer) null);

            // Only errors raised after the last glGetError call show up here, so an error left
            // over from earlier code can also be reported as a failed conversion.
            int error = GL11.glGetError();
            if (error == GL11.GL_NO_ERROR) {
                if (!loggedSuccess) {
                    loggedSuccess = true;
                    LOGGER.debug("[IPIrisDepthFix] deferred framebuffer depth converted 0x{} -> 0x{} to match the main framebuffer; portal depth blit is now legal",
                        Integer.toHexString(deferredFormat), Integer.toHexString(mainFormat));
                }
            }
            else {
                if (!loggedGiveUp) {
                    loggedGiveUp = true;
                    LOGGER.debug("[IPIrisDepthFix] could not convert deferred depth texture to 0x{} (GL error 0x{})",
                        Integer.toHexString(mainFormat), Integer.toHexString(error));
                }
            }
        }
        catch (Throwable t) {
            // best effort only: never break rendering over this
        }
        finally {
            // restore the previously bound texture so the render state is left untouched
            try {
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, prevTex);
                // The unpack buffer was only unbound when one was bound, so it is rebound only in
                // that case.
                if (prevUnpackBuffer != 0) {
                    GL15.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, prevUnpackBuffer);
                }
            }
            catch (Throwable ignore) {
            }
        }
    }

    private static boolean isPackedDepthStencil(int format) {
        return format == GL_DEPTH24_STENCIL8 || format == GL_DEPTH32F_STENCIL8;
    }

    /**
     * Leaves textureId bound to GL_TEXTURE_2D as a side effect.
     */
    private static int getInternalFormat(int textureId) {
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
        return GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL_TEXTURE_INTERNAL_FORMAT);
    }
}
