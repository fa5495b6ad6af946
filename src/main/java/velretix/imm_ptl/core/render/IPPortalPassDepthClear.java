/*
 * Resets depth only inside the current stencil region during a portal pass. While the sky is
 * drawn, shouldReplace picks out depth clears made during a portal pass with stencil testing on.
 * clearDepthWithinStencil then draws a screen-covering triangle that writes the clear depth
 * wherever the stencil passes. The sky flag must be set through setRenderingSky around sky
 * drawing. GL state changed for the draw is saved first and restored afterwards, even if the draw
 * throws.
 */
package velretix.imm_ptl.core.render;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11;
import org.lwjgl.system.MemoryStack;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Replaces a depth clear issued while the sky is rendered during a portal pass.
 *
 * <p>Instead of clearing the whole depth buffer, a depth-only full-screen triangle is drawn at the clear depth, so only
 * the pixels passing the stencil test get their depth reset.
 */
public final class IPPortalPassDepthClear {
    
    /**
     * Set from the sky-rendering hooks while the sky is being drawn.
     */
    private static boolean renderingSky = false;
    
    private IPPortalPassDepthClear() {
    }
    
    public static void setRenderingSky(boolean value) {
        renderingSky = value;
    }
    
    /**
     * The mask is the bit set given to a clear call; it qualifies only if it contains the depth
     * bit and all four conditions hold.
     */
    public static boolean shouldReplace(int mask) {
        return renderingSky
            && (mask & GL11.GL_DEPTH_BUFFER_BIT) != 0
            && PortalRendering.isRendering()
            && GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
    }
    
    public static void clearDepthWithinStencil() {
        final boolean previouslyDepthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        final boolean previouslyCullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        final boolean previouslyClipPlaneEnabled = FrontClipping.isClippingEnabled;
        final int previouslyDepthFunc = GL11.glGetInteger(GL11.GL_DEPTH_FUNC);
        final float previouslyClearDepth = GL11.glGetFloat(GL11.GL_DEPTH_CLEAR_VALUE);
        final boolean previouslyColorWriteRed, previouslyColorWriteGreen, previouslyColorWriteBlue, previouslyColorWriteAlpha;
        try (MemoryStack memoryStack = MemoryStack.stackPush()) {
            ByteBuffer mask = memoryStack.malloc(4);
            GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, mask);
            previouslyColorWriteRed = mask.get(0) != 0;
            previouslyColorWriteGreen = mask.get(1) != 0;
            previouslyColorWriteBlue = mask.get(2) != 0;
            previouslyColorWriteAlpha = mask.get(3) != 0;
        }
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_ALWAYS);
        // Squeezing the depth range to the clear value gives every fragment that depth. GL_ALWAYS
        // with depth testing on then lets each fragment write it.
        GL11.glDepthRange(previouslyClearDepth, previouslyClearDepth);
        // With color writes off and culling disabled, the triangle changes only depth and is drawn
        // whatever its winding.
        GL11.glColorMask(false, false, false, false);
        GL11.glDisable(GL11.GL_CULL_FACE);
        if (previouslyClipPlaneEnabled) {
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
        }
        try {
            MyRenderHelper.renderScreenTriangle();
        }
        finally {
            if (previouslyClipPlaneEnabled) {
                GL11.glEnable(GL11.GL_CLIP_PLANE0);
            }
            if (previouslyCullEnabled) {
                GL11.glEnable(GL11.GL_CULL_FACE);
            }
            GL11.glColorMask(previouslyColorWriteRed, previouslyColorWriteGreen, previouslyColorWriteBlue, previouslyColorWriteAlpha);
            GL11.glDepthRange(0, 1);
            GL11.glDepthFunc(previouslyDepthFunc);
            if (!previouslyDepthEnabled) {
                GL11.glDisable(GL11.GL_DEPTH_TEST);
            }
        }
    }
}
