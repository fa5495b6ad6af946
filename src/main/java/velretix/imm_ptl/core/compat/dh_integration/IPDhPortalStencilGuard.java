/*
 * Records the GL stencil test flag, function, reference, value and write masks and the three
 * stencil ops while a portal is being rendered, and afterDh writes them back once. The saved flag
 * pairs each beforeDh with at most one afterDh, and the func, ref and value mask getters expose
 * the captured values.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import org.lwjgl.opengl.GL11;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

public final class IPDhPortalStencilGuard {
    private IPDhPortalStencilGuard() {}
    
    private static boolean saved;
    private static boolean stencilTest;
    private static int func;
    private static int ref;
    private static int valueMask;
    private static int writeMask;
    private static int sfail;
    private static int dpfail;
    private static int dppass;
    
    /**
     * Saves the stencil state before DH renders inside a portal, so {@link #afterDh} can restore it.
     */
    public static void beforeDh() {
        // Cleared first, so a call outside portal rendering drops any earlier save that was never
        // restored, and afterDh then does nothing.
        saved = false;
        if (!PortalRendering.isRendering()) {
            return;
        }
        stencilTest = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
        func = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
        ref = GL11.glGetInteger(GL11.GL_STENCIL_REF);
        valueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
        writeMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
        sfail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
        dpfail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
        dppass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
        saved = true;
    }
    
    /**
     * @return true if {@link #beforeDh} saved stencil state that has not been restored yet.
     */
    public static boolean active() {
        return saved;
    }
    
    /**
     * These getters keep returning the last captured values even after a restore, so check
     * active() before relying on them.
     */
    public static boolean stencilTest() {
        return stencilTest;
    }
    
    public static int func() {
        return func;
    }
    
    public static int ref() {
        return ref;
    }
    
    public static int valueMask() {
        return valueMask;
    }
    
    public static void afterDh() {
        if (!saved) {
            return;
        }
        // Cleared before the GL calls, so a second afterDh without a new beforeDh is a no-op.
        saved = false;
        
        if (stencilTest) {
            GL11.glEnable(GL11.GL_STENCIL_TEST);
        }
        else {
            GL11.glDisable(GL11.GL_STENCIL_TEST);
        }
        GL11.glStencilFunc(func, ref, valueMask);
        GL11.glStencilOp(sfail, dpfail, dppass);
        // The write mask is separate from the value mask given to glStencilFunc, so it is restored
        // on its own.
        GL11.glStencilMask(writeMask);
    }
}
