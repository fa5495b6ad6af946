package velretix.imm_ptl.core.render;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.q_misc_util.my_util.Plane;

/**
 * The clip plane that cuts away what lies between the camera and a portal's destination while the view through the
 * portal is drawn. The equation is kept in camera-relative world coordinates (the positions shaders get before the
 * model-view matrix); the shaders take it as the uniform {@code imm_ptl_ClippingEquation} (see
 * {@link ShaderCodeTransformation}, and the mixin on ShaderInstance that uploads it and switches GL_CLIP_PLANE0).
 */
public class FrontClipping {
    public static final String CLIPPING_EQUATION_UNIFORM = "imm_ptl_ClippingEquation";
    
    /**
     * The active equation is only returned while this is true.
     */
    public static boolean isClippingEnabled = false;
    
    private static double @Nullable [] equationBeforeModelView = null;
    
    /**
     * Clips away what is on the negative side of the plane, seen from the camera carried through the portals
     * ({@link PortalRendering#getRenderingCameraPos()}); {@code adjustment} moves the plane by that much against its
     * normal (a positive value keeps a little more). {@code modelView} is the caller's matrix for the pass; the
     * equation is kept before it.
     */
    public static void setupInnerClipping(Plane plane, Matrix4f modelView, double adjustment) {
        // The camera carried through the portals, because the plane lies in the world seen through
        // them, not in the world the player stands in.
        Vec3 cameraPos = PortalRendering.getRenderingCameraPos();
        Vec3 n = plane.normal();
        // n · (p + camera - planePos) + adjustment >= 0 keeps p (p relative to the camera)
        double w = n.dot(cameraPos.subtract(plane.pos())) + adjustment;
        equationBeforeModelView = new double[]{n.x, n.y, n.z, w};
        isClippingEnabled = true;
    }
    
    public static void disableClipping() {
        isClippingEnabled = false;
        // The equation is cleared too, so a stale plane is never handed out later.
        equationBeforeModelView = null;
    }
    
    /** The active equation {a, b, c, d} in camera-relative world coordinates (a copy), or null when clipping is off. */
    public static double @Nullable [] getActiveClipPlaneEquationBeforeModelView() {
        // A copy, so callers cannot change the stored equation.
        return isClippingEnabled && equationBeforeModelView != null ? equationBeforeModelView.clone() : null;
    }
}
