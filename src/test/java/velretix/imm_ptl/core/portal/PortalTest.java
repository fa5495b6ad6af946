/*
 * Tests Portal geometry, box lookup and server ticking. The geometry test turns and scales a
 * portal and checks point and vector transforms, distances and ray traces. The lookup test checks
 * that a 100-block-wide portal is found by a box far from its centre. The ticking test walks
 * entities through the portal and checks the teleport, the exemption marker, and the order of
 * tick, dispose and cleanup events.
 */
package velretix.imm_ptl.core.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dravetra.imm_ptl.events.PortalDisposeEvent;
import de.dravetra.imm_ptl.events.ServerCleanupEvent;
import de.dravetra.imm_ptl.events.ServerPortalTickEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.IPPortalTeleportExempt;
import velretix.q_misc_util.my_util.DQuaternion;

class PortalTest {
    static void assertClose(Vec3 expected, Vec3 actual) {
        // Vectors count as equal when their distance is below 1e-9.
        assertTrue(expected.distanceTo(actual) < 1e-9, () -> "expected " + expected + " but was " + actual);
    }

    @Test
    void geometryThroughARotatedScaledPortalAndBack() {
        MinecraftServer server = TestGame.server();
        Vec3 origin = new Vec3(0.5, 65.5, 0.5);
        Portal portal = TestGame.portal(server.overworld(), origin, new Vec3(10, 70, 10));
        portal.setRotation(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 90));
        portal.setScale(2);

        Vec3 point = origin.add(1, 0.5, -0.25);
        // (1, 0.5, -0.25) scaled by 2 and turned a quarter about +y comes out as (-0.5, 1, -2).
        assertClose(new Vec3(9.5, 71, 8), portal.transformPoint(point));
        assertClose(point, portal.inverseTransformPoint(portal.transformPoint(point)));
        // The non-scaling form applies only the rotation, so unit x becomes -z; the scaling form
        // doubles it to -2z.
        assertClose(new Vec3(0, 0, -1), portal.transformLocalVecNonScale(new Vec3(1, 0, 0)));
        assertClose(new Vec3(0, 0, -2), portal.transformLocalVec(new Vec3(1, 0, 0)));

        // The normal is W x H = +z: in front is positive.
        assertEquals(2, portal.getDistanceToPlane(origin.add(0, 0, 2)), 1e-9);
        // Beside the two-block-wide portal the nearest point is its edge, one block from the centre.
        assertEquals(Math.sqrt(20), portal.getDistanceToNearestPointInPortal(origin.add(3, 0, 4)), 1e-9);
        // This point lies inside the portal's outline, so only its distance to the plane, 4,
        // counts.
        assertEquals(4, portal.getDistanceToNearestPointInPortal(origin.add(0.5, 1, 4)), 1e-9);

        // A ray from the front (z + 1) through to the back hits; the same ray reversed misses.
        assertNotNull(portal.rayTrace(origin.add(0, 0, 1), origin.add(0, 0, -1)));
        assertNull(portal.rayTrace(origin.add(0, 0, -1), origin.add(0, 0, 1)), "from behind");
        assertNull(portal.rayTrace(origin.add(3, 0, 1), origin.add(3, 0, -1)), "beside the portal");
    }

    @Test
    void aWidePortalIsFoundWhereItsBoxMeetsTheQuery() {
        MinecraftServer server = TestGame.server();
        Portal portal = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(0, 70, 0));
        // Widened to 100 along x around x 0.5, the portal spans x -49.5..50.5.
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 100, 3);
        // Near its right end, sections away from its centre; a box in front of it is not met.
        assertEquals(List.of(portal), IPPortalLookup.touching(server.overworld(), new AABB(45, 65, 0, 46, 66, 1), p -> true));
        assertEquals(List.of(), IPPortalLookup.touching(server.overworld(), new AABB(45, 65, 5, 46, 66, 6), p -> true));
    }

    @Test
    void tickingLevelPostsPortalEventsAndCarriesEntitiesAcross() {
        MinecraftServer server = TestGame.server();
        ServerLevel overworld = server.overworld();
        Vec3 origin = new Vec3(0.5, 65.5, 0.5);
        Portal portal = TestGame.portal(overworld, origin, new Vec3(100.5, 40.5, 0.5));
        List<Object> seen = new ArrayList<>();
        // The listeners filter on this portal and this server, since NeoForge.EVENT_BUS is shared
        // with every other portal and server in the run.
        NeoForge.EVENT_BUS.addListener(ServerPortalTickEvent.class, e -> { if (e.portal == portal) seen.add("tick"); });
        NeoForge.EVENT_BUS.addListener(PortalDisposeEvent.class, e -> { if (e.portal == portal) seen.add("dispose"); });
        NeoForge.EVENT_BUS.addListener(ServerCleanupEvent.class, e -> { if (e.server == server) seen.add("cleanup"); });

        TestGame.Walker walker = TestGame.Walker.TYPE.create(overworld);
        // The walker starts 0.6 in front of the plane and 0.9 below the centre. Moving -0.3 in z
        // per tick, it crosses within the five ticks.
        walker.setPos(origin.add(0, -0.9, 0.6));
        walker.setDeltaMovement(new Vec3(0, 0, -0.3));
        overworld.addFreshEntity(walker);
        // A marked entity walking the same way is left where it is.
        ExemptWalker exempt = new ExemptWalker(overworld);
        exempt.setPos(origin.add(0.3, -0.9, 0.6));
        exempt.setDeltaMovement(new Vec3(0, 0, -0.3));
        overworld.addFreshEntity(exempt);

        TestGame.tick(server, 5);
        assertTrue(walker.isRemoved(), "the walker left the overworld");
        ServerLevel nether = server.getLevel(Level.NETHER);
        List<Entity> arrived = new ArrayList<>();
        nether.getAllEntities().forEach(arrived::add);
        // Only the walker arrives; the exempt entity does not.
        assertEquals(1, arrived.size());
        // The expected spot is the destination shifted down by the same 0.9: 40.5 - 0.9 = 39.6.
        assertTrue(arrived.get(0).position().distanceTo(new Vec3(100.5, 39.6, 0.5)) < 1.5, arrived.get(0).position()::toString);
        assertSame(overworld, exempt.level());
        assertFalse(exempt.isRemoved());
        // Five server ticks give five tick events for this portal.
        assertEquals(5, seen.stream().filter("tick"::equals).count());

        portal.discard();
        server.stopServer();
        // After the five ticks, dispose follows the discard and cleanup follows the stop, in that
        // order.
        assertEquals(List.of("dispose", "cleanup"), seen.subList(5, seen.size()));
    }

    /**
     * Implementing IPPortalTeleportExempt is the only difference from the plain walker, and it is
     * what keeps this one in the overworld.
     */
    static class ExemptWalker extends TestGame.Walker implements IPPortalTeleportExempt {
        ExemptWalker(Level level) {
            super(TestGame.Walker.TYPE, level);
        }
    }
}
