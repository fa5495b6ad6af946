package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import garleto.rapier.RapierExt;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;

/**
 * Frame helpers for a straddle whose portal is mounted on a carrier ship.
 */
final class IPMountedStraddle {
    private IPMountedStraddle() {
    }

    /**
     * Sends the image anchor of a mounted session to the destination scene. When the carrier is
     * the source side, the anchor is the carrier's mapped world pose; otherwise it is the portal's
     * translation and rotation expressed in the carrier's frame. Does nothing without a mount, a
     * destination scene or an image handle.
     */
    static void sendAnchor(IPStraddleSessions.Session session, long destScene) {
        IPShipPortalAnchors.Mount mount = session.mount;
        // A zero scene handle means no destination scene and a negative image handle means no
        // image body, so nothing is sent for either.
        if (mount == null || destScene == 0 || session.imageHandle < 0) {
            return;
        }
        Pose3dc carrierPose = mount.carrier().logicalPose();
        Vec3 carrierPos = new Vec3(carrierPose.position().x(), carrierPose.position().y(), carrierPose.position().z());
        Quaterniondc qShip = carrierPose.orientation();
        IPPortalIsometry iso = session.isometry;
        Vec3 anchorOffset;
        Quaterniond anchorQuat;
        if (mount.carrierIsSource()) {
            anchorOffset = iso.mapPoint(carrierPos);
            anchorQuat = new Quaterniond(iso.rotation()).mul(qShip);
        } else {
            // The conjugate is the inverse only because a logical pose orientation is a unit
            // quaternion; it takes world vectors into the carrier's local frame.
            Quaterniond inverse = new Quaterniond(qShip).conjugate();
            // The portal's translation is taken relative to the carrier's position and then
            // rotated into the carrier's axes, so the anchor stays fixed as the ship moves.
            Vector3d offset = inverse.transform(toVector(iso.mapPoint(Vec3.ZERO).subtract(carrierPos)));
            anchorOffset = new Vec3(offset.x, offset.y, offset.z);
            // Rotation order matters: the carrier inverse is applied after the portal rotation,
            // giving the portal rotation as seen from the carrier.
            anchorQuat = inverse.mul(iso.rotation());
        }
        // Products of unit quaternions drift in length through rounding, so the result is
        // renormalized before it is sent.
        anchorQuat.normalize();
        RapierExt.setImageAnchor(destScene, session.imageHandle,
            mount.carrierIsSource() ? RapierExt.ANCHOR_CARRIER_IS_SOURCE : RapierExt.ANCHOR_CARRIER_IS_DESTINATION,
            mount.carrier().getRuntimeId(),
            anchorOffset.x, anchorOffset.y, anchorOffset.z,
            anchorQuat.x, anchorQuat.y, anchorQuat.z, anchorQuat.w);
    }

    /**
     * Copies the region data (16 values per region) from world space into the carrier's local
     * frame: the first point is translated and rotated, the vectors at offsets 3, 6 and 10 are
     * rotated only.
     */
    static double[] toCarrierFrame(ServerSubLevel carrier, double[] regions) {
        Pose3dc pose = carrier.logicalPose();
        Quaterniond inv = new Quaterniond(pose.orientation()).conjugate();
        double[] out = regions.clone();
        Vector3d v = new Vector3d();
        // Only whole 16-value regions are converted; a trailing partial region is copied
        // unchanged, and an empty array yields an empty copy.
        for (int i = 0; i + 16 <= out.length; i += 16) {
            // Points need the carrier position subtracted before rotation; direction vectors below
            // get rotation only, since translation does not apply to them.
            inv.transform(v.set(out[i] - pose.position().x(), out[i + 1] - pose.position().y(), out[i + 2] - pose.position().z()));
            out[i] = v.x; out[i + 1] = v.y; out[i + 2] = v.z;
            rotate(inv, out, i + 3, v);
            rotate(inv, out, i + 6, v);
            rotate(inv, out, i + 10, v);
        }
        return out;
    }

    /**
     * Rotates the three values starting at the given index in place, reusing the scratch vector to
     * avoid an allocation per vector.
     */
    private static void rotate(Quaterniondc rotation, double[] data, int at, Vector3d scratch) {
        rotation.transform(scratch.set(data[at], data[at + 1], data[at + 2]));
        data[at] = scratch.x; data[at + 1] = scratch.y; data[at + 2] = scratch.z;
    }

    /**
     * The body's velocity re-expressed on the other side of the mounted portal, as
     * {@code [linear, angular]}. When the carrier is the source side, the carrier's motion at the
     * body is removed before mapping; otherwise the mapped velocity gets the carrier's motion at
     * the arrival point added.
     */
    static Vector3d[] handoffVelocity(IPShipPortalAnchors.Mount mount, IPPortalIsometry iso, Vec3 bodyCom, Vec3 bodyAnchor,
                                      Vector3d bodyLinear, Vector3d bodyAngular) {
        RigidBodyHandle carrier = RigidBodyHandle.of(mount.carrier());
        Vector3d carrierLinear = new Vector3d();
        Vector3d carrierAngular = new Vector3d();
        // Without a rigid body handle the carrier counts as stationary, so both branches fall back
        // to a plain mapped velocity.
        if (carrier != null) {
            carrier.getLinearVelocity(carrierLinear);
            carrier.getAngularVelocity(carrierAngular);
        }
        // The carrier's pose position is used as the centre its angular velocity turns about.
        Vector3d center = new Vector3d(mount.carrier().logicalPose().position());
        if (mount.carrierIsSource()) {
            //leaving the ship: velocity relative to the carrier at the body, then mapped
            Vector3d atShip = pointVelocity(carrierLinear, carrierAngular, center, bodyCom);
            return new Vector3d[] {
                toVector(iso.mapVec(toVec3(new Vector3d(bodyLinear).sub(atShip)))),
                toVector(iso.mapVec(toVec3(new Vector3d(bodyAngular).sub(carrierAngular)))),
            };
        }
        //arriving on the ship: mapped velocity plus the carrier's motion at the arrival point
        Vector3d atHold = pointVelocity(carrierLinear, carrierAngular, center, bodyAnchor);
        return new Vector3d[] {
            toVector(iso.mapVec(toVec3(bodyLinear))).add(atHold),
            toVector(iso.mapVec(toVec3(bodyAngular))).add(carrierAngular),
        };
    }

    /**
     * Rigid-body point velocity is linear plus angular cross arm. For example, with angular
     * (0,1,0), arm (1,0,0) and zero linear, the result is (0,0,-1).
     */
    private static Vector3d pointVelocity(Vector3d linear, Vector3d angular, Vector3d com, Vec3 point) {
        Vector3d arm = new Vector3d(point.x - com.x, point.y - com.y, point.z - com.z);
        return new Vector3d(angular).cross(arm).add(linear);
    }

    private static Vector3d toVector(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    private static Vec3 toVec3(Vector3d v) {
        return new Vec3(v.x, v.y, v.z);
    }
}
