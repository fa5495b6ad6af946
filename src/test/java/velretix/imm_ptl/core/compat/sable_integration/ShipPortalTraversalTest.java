/*
 * Exercises, through server ticks, how a Sable ship crossing an overworld portal into the nether
 * is moved. The tests check that it arrives at the portal-transformed position with its blocks,
 * and keeps block entities with kinetic speed cleared. They also check that a seated player
 * travels with it, that a rope to a ship left behind breaks, and that a failed load puts the ship
 * back. Further tests cover replay from the journal after a restart, a landing spot clear of stone
 * and lava, and stock physics in use. Most tests share the portal from (0.5, 65.5, 0.5) to (100.5,
 * 70.5, 0.5) and a ship from shipThroughPortal, so a single tick triggers the move.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipelineProvider;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachment;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.RopeAttachmentPoint;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerLevelRopeManager;
import dev.simulated_team.simulated.content.blocks.rope.strand.server.ServerRopeStrand;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.create_integration.CreatePortalShaftsTest;
import velretix.imm_ptl.core.compat.sable_physics.IPPhysicsPipelineProvider;
import velretix.imm_ptl.core.portal.Portal;

/** Ships moving through portals as the server tick drives them (Sable loaded, its stock physics). */
class ShipPortalTraversalTest {
    /** A three-block ship that went from z 3 to z -1 through a portal at the origin of the overworld. */
    private static ServerSubLevel shipThroughPortal(MinecraftServer server) {
        // Ships.ship ticks the ship once at z 3; its position is then set straight to z -1, past
        // the opening at z 0.5, leaving the crossing for the next server tick.
        ServerSubLevel ship = Ships.ship(server.overworld(), 1, 3, new Vec3(0, 65, 3));
        ship.logicalPose().position().set(0, 65, -1);
        return ship;
    }

    /**
     * Flag 3 both updates neighbours and sends the change to clients; the range includes both
     * corners.
     */
    private static void floor(ServerLevel level, BlockPos from, BlockPos to) {
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            level.setBlock(pos, Blocks.OBSIDIAN.defaultBlockState(), 3);
        }
    }

    /**
     * Three blocks, matching the length shipThroughPortal builds, checked along z from the plot
     * base.
     */
    private static void assertShipBlocks(ServerLevel level, ServerSubLevel ship) {
        BlockPos base = Ships.base(ship);
        for (int k = 0; k < 3; k++) {
            assertEquals(Blocks.OBSIDIAN, level.getBlockState(base.offset(0, 0, k)).getBlock());
        }
    }

    @Test
    void aShipThatPassedAPortalArrivesBehindItWithItsBlocksAndPose() {
        MinecraftServer server = TestGame.server();
        ServerLevel nether = server.getLevel(Level.NETHER);
        Portal portal = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
        ServerSubLevel ship = shipThroughPortal(server);
        // An obsidian floor at y 69 around the arrival point, x 97 to 103 and z -4 to 5.
        floor(nether, new BlockPos(97, 69, -4), new BlockPos(103, 69, 5));

        TestGame.tick(server, 1);

        // The overworld sub-level is removed, and the arrival is looked up in the nether under the
        // same UUID.
        assertTrue(ship.isRemoved());
        ServerSubLevel arrived = (ServerSubLevel) SubLevelContainer.getContainer(nether).getSubLevel(ship.getUniqueId());
        Vector3d at = arrived.logicalPose().position();
        // The position must equal the portal's transform of (0, 65, -1) exactly, with no
        // tolerance.
        assertEquals(portal.transformPoint(new Vec3(0, 65, -1)), new Vec3(at.x, at.y, at.z));
        assertShipBlocks(nether, arrived);
    }

    @Test
    void aShipKeepsItsBlockEntitiesWithTheirKineticStateStripped() {
        MinecraftServer server = TestGame.server();
        TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
        ServerSubLevel ship = shipThroughPortal(server);
        BlockPos shaft = Ships.base(ship).offset(0, 1, 0);
        // The shaft sits one block above the ship's first block, inside the plot, so it moves with
        // the ship.
        server.overworld().setBlock(shaft, CreatePortalShaftsTest.SHAFT.defaultBlockState(), 3);
        KineticBlockEntity turning = (KineticBlockEntity) server.overworld().getBlockEntity(shaft);
        // Speed 16 plus a persistent marker: after the move the marker has to survive while the
        // speed reads 0.
        turning.setSpeed(16);
        turning.getPersistentData().putBoolean("kept", true);

        TestGame.tick(server, 1);

        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerSubLevel arrived = (ServerSubLevel) SubLevelContainer.getContainer(nether).getSubLevel(ship.getUniqueId());
        KineticBlockEntity moved = (KineticBlockEntity) nether.getBlockEntity(Ships.base(arrived).offset(0, 1, 0));
        assertTrue(moved.getPersistentData().getBoolean("kept"));
        assertEquals(0, moved.getSpeed());
    }

    @Test
    void aPlayerSeatedOnTheShipTravelsWithItAndIsSeatedAgain() {
        MinecraftServer server = TestGame.server();
        ServerLevel overworld = server.overworld();
        TestGame.portal(overworld, new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
        ServerSubLevel ship = shipThroughPortal(server);
        BlockPos seat = Ships.base(ship).offset(0, 1, 0);
        overworld.setBlock(seat, new SeatBlock(BlockBehaviour.Properties.of()).defaultBlockState(), 3);
        ServerPlayer player = TestGame.player(server, overworld);
        player.setPos(Vec3.atBottomCenterOf(seat));
        overworld.addFreshEntity(player);
        // The seat entity is created on the ship's plot block, so both player and seat have to
        // follow the ship.
        SeatBlock.sitDown(overworld, seat, player);

        // the move, and the deferred re-seat check after it
        TestGame.tick(server, 15);

        ServerLevel nether = server.getLevel(Level.NETHER);
        ServerSubLevel arrived = (ServerSubLevel) SubLevelContainer.getContainer(nether).getSubLevel(ship.getUniqueId());
        assertEquals(nether, player.level());
        assertInstanceOf(SeatEntity.class, player.getVehicle());
        assertEquals(nether, player.getVehicle().level());
        // The vehicle must sit on the same seat block within the arrived ship's plot.
        assertEquals(Ships.base(arrived).offset(0, 1, 0), player.getVehicle().blockPosition());
    }

    /** A rope from the first block of one ship to the first block of another, in their level's rope manager. */
    private static ServerRopeStrand rope(ServerLevel level, ServerSubLevel from, ServerSubLevel to) {
        // Both ends use RopeAttachment on the ship's base block; a random strand id keeps strands
        // from repeated runs apart.
        ServerRopeStrand strand = new ServerRopeStrand(UUID.randomUUID());
        strand.addAttachment(level, RopeAttachmentPoint.START,
            new RopeAttachment(RopeAttachmentPoint.START, from.getUniqueId(), Ships.base(from)));
        strand.addAttachment(level, RopeAttachmentPoint.END, new RopeAttachment(RopeAttachmentPoint.END, to.getUniqueId(), Ships.base(to)));
        ServerLevelRopeManager.getOrCreate(level).addStrand(strand);
        return strand;
    }

    @Test
    void aRopeToAShipLeftBehindBreaksAndOneWithinTheShipIsKept() throws Exception {
        // Forced on so the rope handling runs; the old value is restored in finally even if an
        // assertion fails.
        boolean simulated = LoadedFlag.set(IPShipRopeCompat.class, "SIMULATED_LOADED", true);
        try {
            MinecraftServer server = TestGame.server();
            ServerLevel overworld = server.overworld();
            TestGame.portal(overworld, new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
            ServerSubLevel ship = shipThroughPortal(server);
            // A one-block ship at (20, 65, 20), well away from the portal, so it stays behind in
            // the overworld.
            ServerSubLevel moored = Ships.ship(overworld, 2, 1, new Vec3(20, 65, 20));
            ServerRopeStrand toMoored = rope(overworld, ship, moored);
            // Both ends are on the moving ship, so this rope travels with it and must stay in the
            // manager.
            ServerRopeStrand onDeck = rope(overworld, ship, ship);

            TestGame.tick(server, 1);

            assertTrue(ship.isRemoved());
            var strands = ServerLevelRopeManager.getOrCreate(overworld).getAllStrands();
            assertFalse(strands.contains(toMoored));
            assertTrue(strands.contains(onDeck));
        } finally {
            LoadedFlag.set(IPShipRopeCompat.class, "SIMULATED_LOADED", simulated);
        }
    }

    @Test
    void aShipWhoseLoadFailsIsPutBackWhereItWas() {
        MinecraftServer server = TestGame.server();
        TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
        ServerSubLevel ship = shipThroughPortal(server);
        // a stale copy of the ship in the nether makes its load there fail
        SubLevelContainer.getContainer(server.getLevel(Level.NETHER)).allocateSubLevel(ship.getUniqueId(), 3, 3, new Pose3d());

        TestGame.tick(server, 1);

        ServerSubLevel restored = (ServerSubLevel) SubLevelContainer.getContainer(server.overworld()).getSubLevel(ship.getUniqueId());
        assertFalse(restored.isRemoved());
        Vector3d at = restored.logicalPose().position();
        // Restored at z -1, where it stood when the move began, not at its first position z 3.
        assertEquals(new Vec3(0, 65, -1), new Vec3(at.x, at.y, at.z));
        assertShipBlocks(server.overworld(), restored);
    }

    @Test
    void aMoveCutOffMidwayIsCompletedOnTheNextStart() {
        MinecraftServer before = TestGame.server();
        // A ship built directly on the portal plane; it never crosses, so only the journal can
        // move it.
        ServerSubLevel ship = Ships.ship(before.overworld(), 1, 3, new Vec3(0, 65, 0));
        // the move journalled the ship and took it out of the overworld; then the game stopped
        IPShipTeleportJournal.write(before, ship.getUniqueId(), Level.OVERWORLD.location(), Level.NETHER.location(),
            before.overworld().getMinBuildHeight(), SubLevelSerializer.toData(ship, List.of()));
        // Taking the ship out by hand reproduces the state just after journalling, before it was
        // placed in the nether.
        SubLevelContainer.getContainer(before.overworld()).removeSubLevel(ship, SubLevelRemovalReason.REMOVED);
        before.stopServer();

        // The server obtained after the stop has to find the journal entry and finish the move
        // within one tick.
        MinecraftServer after = TestGame.server();
        TestGame.tick(after, 1);

        ServerLevel nether = after.getLevel(Level.NETHER);
        ServerSubLevel replayed = (ServerSubLevel) SubLevelContainer.getContainer(nether).getSubLevel(ship.getUniqueId());
        assertNotNull(replayed);
        assertShipBlocks(nether, replayed);
        // The ship must not be left in the overworld as well.
        assertNull(SubLevelContainer.getContainer(after.overworld()).getSubLevel(ship.getUniqueId()));
    }

    @Test
    void theLandingSpotAvoidsSolidBlocksAndLava() {
        ServerLevel level = TestGame.server().getLevel(Level.NETHER);
        // The hull is 3 long in x, 1 high and 1 deep, with its minimum corner at (0, 65, 0).
        AABB hull = new AABB(0, 65, 0, 3, 66, 1);
        // stone where the ship would land, lava just above it
        floor(level, new BlockPos(100, 70, 0), new BlockPos(102, 70, 0));
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(100, 71, 0), new BlockPos(102, 71, 0))) {
            level.setBlock(pos, Blocks.LAVA.defaultBlockState(), 3);
        }

        // The preferred spot (100, 70, 0) puts the hull into the stone at y 70, so a different
        // position has to come back.
        Vec3 clear = IPShipArrivalClearance.findClearPosition(level, UUID.randomUUID(), hull, new Vec3(0, 65, 0), null,
            new Vec3(100, 70, 0), null, new Vec3(0, 0, 1), List.of(), List.of());

        assertNotNull(clear);
        assertNotEquals(new Vec3(100, 70, 0), clear);
        // Moving by clear minus (0, 65, 0) puts the hull's corner at clear. Deflating by 0.1 stops
        // touching faces from counting, so a result of (100, 72, 0) spans y 72.1 to 72.9 and
        // clears both y 70 and 71.
        AABB landed = hull.move(clear.subtract(0, 65, 0)).deflate(0.1);
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(100, 70, 0), new BlockPos(102, 71, 0))) {
            assertFalse(landed.intersects(new AABB(pos)), pos.toString());
        }
    }

    @Test
    void sableStockPhysicsIsUsedWhenTheNativeBackendIsAbsent() {
        ServerLevel level = TestGame.server().overworld();
        // Only Sable's stock pipeline may be in use, with the core's own backend reported
        // inactive.
        assertInstanceOf(RapierPhysicsPipelineProvider.StockPipeline.class, SubLevelPhysicsSystem.get(level).getPipeline());
        assertFalse(IPPhysicsPipelineProvider.isOwnBackendActive());
    }
}
