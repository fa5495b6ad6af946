package velretix.imm_ptl.core.portal;

import net.minecraft.world.phys.Vec3;

import velretix.q_misc_util.my_util.DQuaternion;

public final class PortalManipulation {
    private PortalManipulation() {
    }
    
    /** The orientation that turns x into {@code axisW}, y into {@code axisH} and z into their cross product. */
    public static DQuaternion getPortalOrientationQuaternion(Vec3 axisW, Vec3 axisH) {
        Vec3 w = axisW.normalize();
        Vec3 h = axisH.normalize();
        // The normal is w × h, normalized so it stays a unit vector when w and h are not exactly
        // perpendicular.
        return DQuaternion.fromAxes(w, h, w.cross(h).normalize());
    }
}
