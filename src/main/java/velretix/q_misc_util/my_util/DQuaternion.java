package velretix.q_misc_util.my_util;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * An immutable rotation quaternion in doubles. {@link #rotate} turns a vector by it; {@link #hamiltonProduct} chains
 * two rotations, the argument first.
 */
public final class DQuaternion {
    public static final DQuaternion identity = new DQuaternion(0, 0, 0, 1);
    
    public final double x;
    public final double y;
    public final double z;
    public final double w;
    
    public DQuaternion(double x, double y, double z, double w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
    
    /** The rotation by the angle (degrees, right-handed) about the axis. */
    public static DQuaternion rotationByDegrees(Vec3 axis, double degrees) {
        // The axis is normalized, so its length does not matter.
        Vec3 a = axis.normalize();
        // The half angle is used; for example, 180 degrees about y gives (0, 1, 0, 0).
        double half = Math.toRadians(degrees) / 2;
        double s = Math.sin(half);
        return new DQuaternion(a.x * s, a.y * s, a.z * s, Math.cos(half));
    }
    
    /**
     * The rotation whose matrix has the three unit vectors as columns, i.e. that turns the x, y and z axes into
     * them. The three must be orthonormal and right-handed.
     */
    public static DQuaternion fromAxes(Vec3 xAxis, Vec3 yAxis, Vec3 zAxis) {
        double m00 = xAxis.x, m10 = xAxis.y, m20 = xAxis.z;
        double m01 = yAxis.x, m11 = yAxis.y, m21 = yAxis.z;
        double m02 = zAxis.x, m12 = zAxis.y, m22 = zAxis.z;
        double trace = m00 + m11 + m22;
        double qx, qy, qz, qw;
        // Each branch divides by the largest of 4w, 4x, 4y, 4z to avoid a small divisor. A
        // positive trace means w is above 0.5.
        if (trace > 0) {
            double s = Math.sqrt(trace + 1) * 2;
            qw = s / 4;
            qx = (m21 - m12) / s;
            qy = (m02 - m20) / s;
            qz = (m10 - m01) / s;
        }
        else if (m00 > m11 && m00 > m22) {
            double s = Math.sqrt(1 + m00 - m11 - m22) * 2;
            qw = (m21 - m12) / s;
            qx = s / 4;
            qy = (m01 + m10) / s;
            qz = (m02 + m20) / s;
        }
        else if (m11 > m22) {
            double s = Math.sqrt(1 + m11 - m00 - m22) * 2;
            qw = (m02 - m20) / s;
            qx = (m01 + m10) / s;
            qy = s / 4;
            qz = (m12 + m21) / s;
        }
        else {
            double s = Math.sqrt(1 + m22 - m00 - m11) * 2;
            qw = (m10 - m01) / s;
            qx = (m02 + m20) / s;
            qy = (m12 + m21) / s;
            qz = s / 4;
        }
        // Normalizing absorbs axes that are not exactly orthonormal.
        return new DQuaternion(qx, qy, qz, qw).normalize();
    }
    
    /** this * other: the rotation that applies {@code other} first, then this. */
    public DQuaternion hamiltonProduct(DQuaternion o) {
        // For example, identity.hamiltonProduct(o) equals o.
        return new DQuaternion(
            w * o.x + x * o.w + y * o.z - z * o.y,
            w * o.y - x * o.z + y * o.w + z * o.x,
            w * o.z + x * o.y - y * o.x + z * o.w,
            w * o.w - x * o.x - y * o.y - z * o.z
        );
    }
    
    public DQuaternion getConjugated() {
        return new DQuaternion(-x, -y, -z, w);
    }
    
    public DQuaternion normalize() {
        double length = Math.sqrt(x * x + y * y + z * z + w * w);
        // A zero quaternion becomes the identity instead of NaNs.
        return length == 0 ? identity : new DQuaternion(x / length, y / length, z / length, w / length);
    }
    
    public Vec3 rotate(Vec3 v) {
        // v + 2w (q x v) + 2 q x (q x v), with q the vector part
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        return new Vec3(
            v.x + w * tx + (y * tz - z * ty),
            v.y + w * ty + (z * tx - x * tz),
            v.z + w * tz + (x * ty - y * tx)
        );
    }
    
    /** Whether both turn every vector the same way, within the tolerance (q and -q are the same rotation). */
    public boolean isCloseTo(DQuaternion o, double epsilon) {
        // The absolute value treats q and -q as the same rotation. A dot of 1 means the same
        // rotation, provided both are unit length.
        double dot = Math.abs(x * o.x + y * o.y + z * o.z + w * o.w);
        return 1 - dot < epsilon;
    }
    
    public Quaternionf toMcQuaternion() {
        // Each part is narrowed to float, so precision is lost.
        return new Quaternionf((float) x, (float) y, (float) z, (float) w);
    }
    
    @Override
    public boolean equals(Object o) {
        // The comparison is exact per component, so q and -q are not equal although they are the
        // same rotation.
        return o instanceof DQuaternion q && q.x == x && q.y == y && q.z == z && q.w == w;
    }
    
    @Override
    public int hashCode() {
        return java.util.Objects.hash(x, y, z, w);
    }
    
    @Override
    public String toString() {
        return String.format("DQuaternion{x=%.4f, y=%.4f, z=%.4f, w=%.4f}", x, y, z, w);
    }
}
