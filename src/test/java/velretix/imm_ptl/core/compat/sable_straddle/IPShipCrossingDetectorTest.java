/*
 * Tests the crossing detector by stepping a ship built by StraddleShips along z through a portal's
 * plane and checking the phase, direction and sweep facts that evaluate reports at each step. Each
 * step moves the ship, captures its pose and then evaluates it, with the portal's normal reversed.
 * A second ship beside the opening crosses the same plane without passing through it. The last
 * test measures how far a one-block ship reaches into an obsidian frame block placed beside the
 * opening, first as a single contact depth and then as per-block overlaps.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipCrossingDetector.Direction;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipCrossingDetector.Phase;
import velretix.imm_ptl.core.compat.sable_straddle.IPShipCrossingDetector.State;
import velretix.imm_ptl.core.portal.Portal;

class IPShipCrossingDetectorTest {
    /**
     * Sets the ship's corner to (0, 65, z), captures it and evaluates the blocks listed for the
     * given tick, using the controller's detection margin. Each call passes a new tick so the
     * blocks are listed afresh.
     */
    private static State step(ServerSubLevel ship, Portal portal, double z, long tick) {
        StraddleShips.moveTo(ship, new Vec3(0, 65, z));
        IPShipCrossingDetector.capture(ship);
        return IPShipCrossingDetector.evaluate(ship, IPShipCrossingDetector.blocks(ship, tick), portal,
            portal.getNormal().scale(-1), IPStraddleController.DETECTION_MARGIN);
    }

    @Test
    void shipMovingThroughAPortalGoesFromApproachingToStraddlingToCrossed() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        // the two-by-three portal faces +z at z = 0.5; a ship of three blocks comes from +z
        Portal portal = TestGame.portal(level, new Vec3(0.5, 65.5, 0.5), new Vec3(0.5, 40.5, 0.5));
        ServerSubLevel ship = StraddleShips.ship(level, 0, 3, new Vec3(0, 65, 4));
        // Records the starting pose at z = 4 before any step moves the ship.
        IPShipCrossingDetector.capture(ship);

        State approaching = step(ship, portal, 3, 1);
        assertEquals(Phase.APPROACHING, approaching.phase());
        assertEquals(Direction.TOWARD_DESTINATION, approaching.currentDirection());
        // Asks willEnter with the blocks of tick 1, a margin of 0 and a last argument of 4, while
        // the ship still lies wholly on the +z side.
        assertTrue(IPShipCrossingDetector.willEnter(ship, IPShipCrossingDetector.blocks(ship, 1), portal,
            portal.getNormal().scale(-1), 0, 4));

        // block centres at z = 0.2, 1.2, 2.2: the first went through the opening
        State straddling = step(ship, portal, -0.3, 2);
        assertEquals(Phase.STRADDLING, straddling.phase());
        assertTrue(straddling.sweptThroughAperture());
        assertEquals(Direction.TOWARD_DESTINATION, straddling.sweptDirection());
        // The first block centre at z = 0.2 lies 0.5 - 0.2 = 0.3 past the plane at z = 0.5, which
        // is the largest distance among the three blocks.
        assertEquals(0.3, straddling.maxDistance(), 1e-9);
        assertTrue(IPShipCrossingDetector.straddlesInsideAperture(ship, IPShipCrossingDetector.blocks(ship, 2), portal,
            portal.getNormal().scale(-1), 0));

        // With the corner at z = -4 the block centres sit at -3.5, -2.5 and -1.5, so every block
        // is past the plane at z = 0.5.
        State crossed = step(ship, portal, -4, 3);
        assertEquals(Phase.CROSSED, crossed.phase());
        assertTrue(crossed.startedBeforePlane());

        // beside the opening (x = 5), a ship crossing the plane does not pass through it
        ServerSubLevel beside = StraddleShips.ship(level, 1, 3, new Vec3(5, 65, 1));
        IPShipCrossingDetector.capture(beside);
        StraddleShips.moveTo(beside, new Vec3(5, 65, -1));
        IPShipCrossingDetector.capture(beside);
        // Unlike step, this call passes a margin of 0.
        State outside = IPShipCrossingDetector.evaluate(beside, IPShipCrossingDetector.blocks(beside, 4), portal,
            portal.getNormal().scale(-1), 0);
        // Its centres at z = -0.5, 0.5 and 1.5 reach both sides of the plane, but x = 5.5 lies
        // outside the opening, so nothing sweeps through it.
        assertEquals(Phase.STRADDLING, outside.phase());
        assertFalse(outside.sweptThroughAperture());
        assertFalse(IPShipCrossingDetector.straddlesInsideAperture(beside, IPShipCrossingDetector.blocks(beside, 4),
            portal, portal.getNormal().scale(-1), 0));
    }

    @Test
    void frameContactIsTheOverlapWithTheFrameBlocksAroundTheOpening() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        Portal portal = TestGame.portal(level, new Vec3(0.5, 65.5, 0.5), new Vec3(0.5, 40.5, 0.5));
        // The opening spans x -0.5 to 1.5, so this block covers x 2 to 3 just past the opening's
        // edge.
        BlockPos frame = new BlockPos(2, 65, 0);
        level.setBlock(frame, Blocks.OBSIDIAN.defaultBlockState(), 3);
        Vec3 normal = portal.getNormal().scale(-1);

        // a one-block ship pushed 0.3 into the frame block beside the opening
        ServerSubLevel ship = StraddleShips.ship(level, 0, 1, new Vec3(1.3, 65, 0));
        IPShipCrossingDetector.capture(ship);
        List<BlockPos> blocks = IPShipCrossingDetector.blocks(ship, 1);
        // The block spans x 1.3 to 2.3, which is 2.3 - 2 = 0.3 into the frame block starting at x
        // = 2.
        assertEquals(0.3, IPShipCrossingDetector.frameContact(level, ship, blocks, portal, normal), 1e-9);
        // frameOverlaps fills this map with each frame block it overlaps, keyed by position, along
        // with that block's overlap depth.
        Map<BlockPos, Double> overlapped = new HashMap<>();
        assertEquals(0.3, IPShipCrossingDetector.frameOverlaps(level, ship, blocks, portal, normal, 0, overlapped), 1e-9);
        assertEquals(1, overlapped.size());
        assertEquals(0.3, overlapped.get(frame), 1e-9);

        // 0.1 clear of it, and nothing overlapped
        StraddleShips.moveTo(ship, new Vec3(0.9, 65, 0));
        IPShipCrossingDetector.capture(ship);
        // The block now ends at x = 1.9, which is 0.1 short of the frame block, so the contact
        // comes back negative.
        assertEquals(-0.1, IPShipCrossingDetector.frameContact(level, ship, blocks, portal, normal), 1e-9);
        overlapped.clear();
        IPShipCrossingDetector.frameOverlaps(level, ship, blocks, portal, normal, 0, overlapped);
        assertTrue(overlapped.isEmpty());
    }
}
