package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * A portal's rigid transform: rotate around the origin, then move the origin to the destination.
 * Both directions are derived from the one stored rotation.
 */
public record IPPortalIsometry(Vec3 origin, Vec3 dest, Quaterniondc rotation) {
    /** The transform that maps everything onto itself. */
    public static final IPPortalIsometry IDENTITY = new IPPortalIsometry(Vec3.ZERO, Vec3.ZERO, new Quaterniond());

    /** Build the forward (source→dest) portal isometry from a portal. */
    public static IPPortalIsometry of(Portal portal) {
        DQuaternion rot = portal.getRotationD();
        return new IPPortalIsometry(
            portal.getOriginPos(),
            portal.getDestPos(),
            new Quaterniond(rot.x, rot.y, rot.z, rot.w).normalize()
        );
    }

    /** Source-side point → destination side. */
    public Vec3 mapPoint(Vec3 p) {
        // Points are made relative to the origin before rotation and then moved to the
        // destination; a plain mapVec would drop the translation.
        return dest.add(mapVec(p.subtract(origin)));
    }

    /** Direction-only map, source side → destination side. */
    public Vec3 mapVec(Vec3 v) {
        Vector3d out = rotation.transform(new Vector3d(v.x, v.y, v.z));
        return new Vec3(out.x, out.y, out.z);
    }

    /** Inverse of {@link #mapPoint}: destination side → source side. */
    public Vec3 unmapPoint(Vec3 q) {
        // The inverse runs in reverse order: the destination is removed first, then the inverse
        // rotation is applied, then the origin is added.
        Vector3d out = rotation.transformInverse(new Vector3d(q.x - dest.x, q.y - dest.y, q.z - dest.z));
        return new Vec3(origin.x + out.x, origin.y + out.y, origin.z + out.z);
    }

    /** Source-side orientation → destination side. */
    public Quaterniond mapOrientation(Quaterniondc source) {
        // Left-multiplying applies the portal rotation after the source orientation, in world
        // axes.
        return new Quaterniond(rotation).mul(source);
    }

    /** Position and orientation of a pose, mapped together; other pose data is copied unchanged. */
    public Pose3d mapPose(Pose3dc source) {
        Pose3d out = new Pose3d(source);
        Vec3 mapped = mapPoint(new Vec3(source.position().x(), source.position().y(), source.position().z()));
        out.position().set(mapped.x, mapped.y, mapped.z);
        out.orientation().set(mapOrientation(source.orientation()));
        return out;
    }

    /** Inverse of {@link #mapPose}: a destination-side pose pulled back to the source side. */
    public Pose3d unmapPose(Pose3dc dest) {
        Pose3d out = new Pose3d(dest);
        Vec3 mapped = unmapPoint(new Vec3(dest.position().x(), dest.position().y(), dest.position().z()));
        out.position().set(mapped.x, mapped.y, mapped.z);
        // The conjugate is the inverse here because the rotation is normalized in of().
        out.orientation().set(new Quaterniond(rotation).conjugate().mul(dest.orientation()));
        return out;
    }

    /** The image of the world origin, i.e. the translation part of the transform. */
    public Vec3 translation() {
        return mapPoint(Vec3.ZERO);
    }

    /** The reversed traversal (dest→source). */
    public IPPortalIsometry inverse() {
        // Swapping origin and destination and conjugating the rotation undoes mapPoint exactly.
        return new IPPortalIsometry(dest, origin, new Quaterniond(rotation).conjugate());
    }

    /** Composition: {@code this} first, then {@code next}. */
    public IPPortalIsometry then(IPPortalIsometry next) {
        // A zero origin is enough because translation() already folds the origin into the
        // destination point.
        return new IPPortalIsometry(
            Vec3.ZERO,
            next.mapPoint(translation()),
            new Quaterniond(next.rotation).mul(rotation)
        );
    }

    /** Equality up to numerical noise. */
    public boolean sameAs(IPPortalIsometry other) {
        // q and -q are the same rotation, so the absolute dot product is compared; the distance
        // check works on squares.
        return translation().distanceToSqr(other.translation()) <= 1.0e-10
            && Math.abs(rotation.dot(other.rotation)) >= 0.9999999999;
    }
}
