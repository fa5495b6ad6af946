// Stand-in for Sable's Pose3dc (a read-only ship pose): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** world = position + orientation * ((plot - rotationPoint) * scale). */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    Vector3dc scale();

    default Vector3d transformPosition(Vector3d p) {
        return p.sub(rotationPoint()).mul(scale()).rotate(orientation()).add(position());
    }

    default Vector3d transformPositionInverse(Vector3d p) {
        return p.sub(position()).rotate(orientation().conjugate(new org.joml.Quaterniond())).div(scale().x(), scale().y(), scale().z()).add(rotationPoint());
    }

    default Vector3d transformNormal(Vector3d n) {
        return n.rotate(orientation());
    }

    default Vector3d transformNormalInverse(Vector3d n) {
        return n.rotate(orientation().conjugate(new org.joml.Quaterniond()));
    }

    default Vec3 transformPosition(Vec3 p) {
        return JOMLConversion.toMojang(transformPosition(JOMLConversion.toJOML(p)));
    }

    default Vec3 transformPositionInverse(Vec3 p) {
        return JOMLConversion.toMojang(transformPositionInverse(JOMLConversion.toJOML(p)));
    }

    default Vec3 transformNormal(Vec3 n) {
        return JOMLConversion.toMojang(transformNormal(JOMLConversion.toJOML(n)));
    }

    default Vec3 transformNormalInverse(Vec3 n) {
        return JOMLConversion.toMojang(transformNormalInverse(JOMLConversion.toJOML(n)));
    }

    /** The plot-to-world matrix. */
    default Matrix4d bakeIntoMatrix(Matrix4d dest) {
        return dest.translation(position()).rotate(orientation()).scale(scale())
            .translate(-rotationPoint().x(), -rotationPoint().y(), -rotationPoint().z());
    }
}
