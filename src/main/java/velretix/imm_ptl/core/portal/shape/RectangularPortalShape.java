/*
 * Tests points and boxes against a portal's full width-by-height rectangle. It projects each
 * point's or box's offset from the portal's position onto the portal's W and H axes.
 */
package velretix.imm_ptl.core.portal.shape;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.animation.UnilateralPortalState;

/** The whole rectangle of the portal. */
public final class RectangularPortalShape implements PortalShape {
    /**
     * The shape holds no state, so one shared instance serves every portal.
     */
    public static final RectangularPortalShape INSTANCE = new RectangularPortalShape();
    
    private RectangularPortalShape() {
    }
    
    @Override
    public boolean isPointInPortalProjection(UnilateralPortalState portalState, Vec3 pos) {
        Vec3 offset = pos.subtract(portalState.position());
        // A point on the edge counts as inside. For example, with width 2, an offset of exactly 1
        // along W passes.
        return Math.abs(offset.dot(portalState.getAxisW())) <= portalState.width() / 2
            && Math.abs(offset.dot(portalState.getAxisH())) <= portalState.height() / 2;
    }
    
    @Override
    public boolean isBoxInPortalProjection(UnilateralPortalState portalState, AABB box) {
        Vec3 axisW = portalState.getAxisW();
        Vec3 axisH = portalState.getAxisH();
        Vec3 center = box.getCenter().subtract(portalState.position());
        // half of the box's extent along an axis: the sum of its half sizes times the axis components
        double halfAlongW = (box.getXsize() * Math.abs(axisW.x) + box.getYsize() * Math.abs(axisW.y) + box.getZsize() * Math.abs(axisW.z)) / 2;
        double halfAlongH = (box.getXsize() * Math.abs(axisH.x) + box.getYsize() * Math.abs(axisH.y) + box.getZsize() * Math.abs(axisH.z)) / 2;
        // With W along x, a box 0.6 wide has a half extent of 0.3. A centre 0.5 along W then
        // reaches 0.8, which fits within a half-width of 1 when the width is 2.
        return Math.abs(center.dot(axisW)) + halfAlongW <= portalState.width() / 2
            && Math.abs(center.dot(axisH)) + halfAlongH <= portalState.height() / 2;
    }
}
