package velretix.imm_ptl.core.render;

import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * The camera transformation of the portal renderer. There is no isometric view here, so the "isometric adjusted"
 * camera position is the camera position of the pass (carried through the portals being rendered).
 */
public class TransformationManager {
    public static Vec3 getIsometricAdjustedCameraPos() {
        // Inside a portal pass, this is where the camera sits in the destination level, not where
        // the player is.
        return PortalRendering.getRenderingCameraPos();
    }
}
