package velretix.imm_ptl.core.portal.shape;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;

/** The outline of a portal within its rectangle. */
public interface PortalShape {
    /** Whether the point, taken straight onto the portal's plane, lies in the shape. */
    boolean isPointInPortalProjection(UnilateralPortalState portalState, Vec3 pos);
    
    /** Whether the box, taken straight onto the portal's plane, lies wholly in the shape. */
    boolean isBoxInPortalProjection(UnilateralPortalState portalState, AABB box);
}
