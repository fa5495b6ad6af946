package velretix.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

/** A plane through {@code pos}; the side the normal points to is the positive one. */
public record Plane(Vec3 pos, Vec3 normal) {
    /**
     * Strictly greater than zero, so a point lying on the plane itself is not on the positive
     * side.
     */
    public boolean isPointOnPositiveSide(Vec3 point) {
        return point.subtract(pos).dot(normal) > 0;
    }
}
