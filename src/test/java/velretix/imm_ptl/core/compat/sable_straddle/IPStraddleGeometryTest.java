/*
 * Tests the straddle's geometry without any ship. It compares IPPortalIsometry's point mapping
 * with the portal's own transformPoint and checks that inverse, unmapPoint and unmapPose each undo
 * the forward map. It then converts a world plane into a ship's local frame and checks how
 * IPStraddleCut classifies whole blocks and trims a crossing block's box.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.companion.math.Pose3d;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

/** The straddle's pure geometry: the portal isometry and the keep-plane cut. */
class IPStraddleGeometryTest {
    static void assertClose(Vec3 expected, Vec3 actual) {
        // The message is built only when the check fails.
        assertTrue(expected.distanceTo(actual) < 1e-9, () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void isometryMapsAPointAndARotationAndItsInverseUndoesThem() {
        MinecraftServer server = TestGame.server();
        Portal portal = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(10, 70, 10));
        // Gives the portal a quarter turn about +y so the isometry has a rotation to carry, not
        // just a shift.
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        IPPortalIsometry iso = IPPortalIsometry.of(portal);

        Vec3 point = new Vec3(1.5, 66, -0.25);
        // the same place the portal itself sends the point to
        assertClose(portal.transformPoint(point), iso.mapPoint(point));
        assertClose(point, iso.inverse().mapPoint(iso.mapPoint(point)));
        assertClose(point, iso.unmapPoint(iso.mapPoint(point)));
        // an orientation turns by the portal's quarter turn about +y
        Quaterniond turned = iso.mapOrientation(new Quaterniond());
        // q and -q stand for the same rotation, so the absolute dot product near 1 accepts either
        // sign.
        assertTrue(Math.abs(turned.dot(new Quaterniond().rotateY(Math.PI / 2))) > 1 - 1e-9);

        Pose3d pose = new Pose3d();
        pose.position().set(1, 67, -3);
        pose.orientation().rotateX(0.3);
        Pose3d back = iso.unmapPose(iso.mapPose(pose));
        assertTrue(back.position().distance(pose.position()) < 1e-9);
        assertTrue(Math.abs(back.orientation().dot(pose.orientation())) > 1 - 1e-9);
    }

    @Test
    void keepPlaneCutClassifiesBlocksAndTrimsABoxAtThePlane() {
        // a ship standing at (100, 64, 0); the world plane x = 105.5 keeps what lies toward +x
        Pose3d pose = new Pose3d();
        pose.position().set(100, 64, 0);
        // In the ship's local frame the plane sits at x = 105.5 - 100 = 5.5 and keeps +x.
        List<double[]> planes = List.of(IPStraddleCut.toLocal(pose, new Vec3(105.5, 64, 0), new Vec3(1, 0, 0)));

        // Block 3 spans local x 3 to 4, wholly below 5.5, so it is classified as cut away.
        assertSame(IPStraddleCut.CUT, IPStraddleCut.classify(planes, new BlockPos(3, 0, 0)));
        // Block 8 spans x 8 to 9, wholly on the kept side, so there is no plane to apply.
        assertNull(IPStraddleCut.classify(planes, new BlockPos(8, 0, 0)));
        // Block 5 spans x 5 to 6 and straddles x = 5.5, so it gets back the single plane that
        // crosses it.
        List<double[]> crossing = IPStraddleCut.classify(planes, new BlockPos(5, 0, 0));
        assertEquals(1, crossing.size());

        double[] min = {0, 0, 0};
        double[] max = {1, 1, 1};
        // The box is relative to the block, so the plane at 5.5 falls at 0.5 and only the minimum
        // x moves up.
        assertTrue(IPStraddleCut.trimBox(min, max, new BlockPos(5, 0, 0), crossing));
        assertArrayEquals(new double[]{0.5, 0, 0}, min, 1e-9);
        assertArrayEquals(new double[]{1, 1, 1}, max, 1e-9);
    }
}
