/*
 * save reads DH's active color and depth texture ids, makes backup textures of the main render
 * target's view size, and copies DH's textures into them through two private framebuffers. restore
 * copies the backups back into the saved ids and sets those ids as DH's active textures again. The
 * saved flag, saved ids, backup textures and backup size are shared between the two, so each
 * restore pairs with the latest successful save.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.seibel.distanthorizons.common.render.openGl.GlDhMetaRenderer_neoforge;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Implementation of {@link IPDhTextureGuard}.
 */
final class IPDhTextureGuardImpl {
    private IPDhTextureGuardImpl() {}
    
    private static int backupColor;
    private static int backupDepth;
    private static int backupWidth;
    private static int backupHeight;
    private static int readFbo;
    private static int drawFbo;
    private static boolean saved;
    private static int savedColor;
    private static int savedDepth;
    
    static boolean save() {
        // Reset first so every early return below leaves restore with nothing to do.
        saved = false;
        GlDhMetaRenderer_neoforge meta = GlDhMetaRenderer_neoforge.INSTANCE;
        int color = meta.getActiveColorTextureId();
        int depth = meta.getActiveDepthTextureId();
        // Texture name 0 is GL's "no texture", so there is nothing to copy.
        if (color == 0 || depth == 0) {
            return false; // DH has no active textures.
        }
        Minecraft mc = Minecraft.getInstance();
        RenderTarget mainTarget = mc.getMainRenderTarget();
        int width = mainTarget.viewWidth;
        int height = mainTarget.viewHeight;
        if (width <= 0 || height <= 0) {
            return false;
        }
        // Must run before blit, since on first use it also creates the read and draw framebuffers.
        ensureBackups(width, height);
        // Both depth and color are copied into the backups here.
        blit(color, depth, backupColor, backupDepth, width, height, true);
        savedColor = color;
        savedDepth = depth;
        saved = true;
        return true;
    }
    
    /**
     * Copies the backups back into the saved DH textures and makes them active again.
     */
    static void restore() {
        if (!saved) {
            return;
        }
        saved = false;
        GlDhMetaRenderer_neoforge meta = GlDhMetaRenderer_neoforge.INSTANCE;
        // Color is copied back only while DH's active color texture is still the saved one.
        boolean colorOverwritten = meta.getActiveColorTextureId() == savedColor;
        // Uses the size recorded by ensureBackups during the matching save, so both directions
        // copy the same rectangle.
        blit(backupColor, backupDepth, savedColor, savedDepth, backupWidth, backupHeight, colorOverwritten);
        // Makes the saved ids active again even if DH switched textures during portal rendering.
        meta.setActiveColorTextureId(savedColor);
        meta.setActiveDepthTextureId(savedDepth);
    }
    
    /**
     * (Re)create the backup textures on the first save or when the size changes. They are kept for reuse.
     */
    private static void ensureBackups(int width, int height) {
        // With an unchanged size, for example 1920x1080 twice, the old textures are reused. After
        // a resize to 1280x720 both are deleted and made again.
        if (backupColor != 0 && backupWidth == width && backupHeight == height) {
            return;
        }
        if (backupColor != 0) {
            GL11.glDeleteTextures(backupColor);
            GL11.glDeleteTextures(backupDepth);
        }
        // Saved here and rebound after both textures are set up, so the caller's 2D texture
        // binding is unchanged.
        int previous = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        backupColor = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, backupColor);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // A null buffer only allocates storage; the contents come from the blit alone.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA8, width, height, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
        
        backupDepth = GL11.glGenTextures();
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, backupDepth);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        // A depth blit needs matching depth formats on both framebuffers, or GL raises
        // GL_INVALID_OPERATION, so DH's depth texture must use this format too.
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL30.GL_DEPTH_COMPONENT32F, width, height, 0, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, (ByteBuffer) null);
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, previous);
        
        backupWidth = width;
        backupHeight = height;
        // The framebuffers only take attachments, so they are created once and kept across
        // resizes.
        if (readFbo == 0) {
            readFbo = GL30.glGenFramebuffers();
            drawFbo = GL30.glGenFramebuffers();
        }
    }
    
    /**
     * Copies depth, and color if {@code copyColor}, from the source textures to the destination textures.
     */
    private static void blit(int srcColor, int srcDepth, int dstColor, int dstDepth,
                             int width, int height, boolean copyColor) {
        // Queried so both bindings can be put back after the copy.
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (scissor) {
            // the blit would be limited by the scissor test
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
        // The source textures go on the read framebuffer and the destination textures on the draw
        // framebuffer, at the same attachment points.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFbo);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, srcColor, 0);
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, srcDepth, 0);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, dstColor, 0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, dstDepth, 0);
        if (copyColor) {
            // Equal source and destination rectangles with NEAREST give a pixel-for-pixel copy.
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
                GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        }
        // GL only accepts NEAREST filtering for depth blits.
        GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height,
            GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        // Detach the textures from the framebuffers
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
        // Detaching all four attachments leaves the private framebuffers holding no DH or backup
        // texture between calls.
        GL30.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL11.GL_TEXTURE_2D, 0, 0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL11.GL_TEXTURE_2D, 0, 0);
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        // Scissor is turned back on only if it was on before the copy.
        if (scissor) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
        }
    }
}
