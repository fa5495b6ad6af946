package velretix.imm_ptl.core.render;

/** State of the rendering of entities that stand in a portal. */
public class CrossPortalEntityRenderer {
    /**
     * Set while entities are rendered the ordinary way (not as their projection through a portal), so that the
     * portal clip applies to them.
     */
    public static boolean isRenderingEntityNormally = false;
}
