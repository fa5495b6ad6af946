/*
 * Tests how portals interact with the blocks around them on a running test server. A framed
 * opening fills with placeholders while a portal stands in it and is given up after repeated
 * removals. A breakable portal is removed when its frame breaks, also after a save and load. A
 * vertical connecting portal cancels other dimension travel. opening and breakable use the same
 * two-by-three opening at z 0 with the portal centred at (1, 65.5, 0.5).
 */
package velretix.imm_ptl.core.portal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

import org.junit.jupiter.api.Test;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;
import velretix.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import velretix.imm_ptl.core.portal.nether_portal.GeneralBreakablePortal;

/** Portals and the blocks around them: placeholders, frames, vertical connectors. */
class PortalBlocksTest {
    /** The two-by-three opening x 0..1, y 64..66 at z 0, and its obsidian frame without corners. */
    static Set<BlockPos> opening(ServerLevel level, boolean framed) {
        // The cells are x 0..1 and y 64..66, six blocks in all.
        Set<BlockPos> cells = new HashSet<>();
        for (int x = 0; x <= 1; x++) {
            for (int y = 64; y <= 66; y++) {
                cells.add(new BlockPos(x, y, 0));
            }
        }
        if (framed) {
            // The shape on axis Z yields the ring of frame blocks around the cells without its
            // corners; it includes (-1, 65, 0), which later tests remove to break the frame.
            for (BlockPos frame : new BlockPortalShape(cells, Direction.Axis.Z).frameAreaWithoutCorner) {
                level.setBlockAndUpdate(frame, Blocks.OBSIDIAN.defaultBlockState());
            }
        }
        return cells;
    }

    static boolean all(ServerLevel level, Set<BlockPos> cells, Block block) {
        // allMatch is true for an empty set.
        return cells.stream().allMatch(cell -> level.getBlockState(cell).getBlock() == block);
    }

    @Test
    void framedOpeningGetsPlaceholdersUntilThePortalGoes() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        Set<BlockPos> cells = opening(level, true);
        // The centre (1, 65.5, 0.5) is the middle of the opening: x spans 0..2, y spans 64..67,
        // and z is the middle of block 0.
        Portal portal = TestGame.portal(level, new Vec3(1, 65.5, 0.5), new Vec3(0, 80, 0));
        // The server is given ticks to place the placeholders.
        TestGame.tick(server, 20);
        assertTrue(all(level, cells, PortalPlaceholderBlock.instance));
        // The placeholders carry the opening's axis.
        assertSame(Direction.Axis.Z, level.getBlockState(new BlockPos(0, 64, 0)).getValue(PortalPlaceholderBlock.AXIS));
        portal.discard();
        // Discarding the portal clears the placeholders at once, without a further tick.
        assertTrue(all(level, cells, Blocks.AIR));
    }

    @Test
    void unframedOrRepeatedlyRemovedOpeningsAreLeftEmpty() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        Set<BlockPos> cells = opening(level, false);
        TestGame.portal(level, new Vec3(1, 65.5, 0.5), new Vec3(0, 80, 0));
        TestGame.tick(server, 20);
        assertTrue(all(level, cells, Blocks.AIR), "no frame, no placeholders");

        ServerLevel nether = server.getLevel(Level.NETHER);
        Set<BlockPos> framed = opening(nether, true);
        // Another mod that removes the portal right after each fill: after three times the opening is given up.
        for (int attempt = 0; attempt < 3; attempt++) {
            Portal portal = TestGame.portal(nether, new Vec3(1, 65.5, 0.5), new Vec3(0, 80, 0));
            TestGame.tick(server, 20);
            assertTrue(all(nether, framed, PortalPlaceholderBlock.instance));
            portal.discard();
        }
        // This is a fourth portal after three removals: even after 40 ticks the opening stays
        // empty.
        TestGame.portal(nether, new Vec3(1, 65.5, 0.5), new Vec3(0, 80, 0));
        TestGame.tick(server, 40);
        assertTrue(all(nether, framed, Blocks.AIR));
        // A stopped server forgets given-up openings.
        server.stopServer();
        // A new server instance fills the opening again, so the record of given-up openings does
        // not survive the stop.
        MinecraftServer next = TestGame.server();
        ServerLevel again = next.getLevel(Level.NETHER);
        opening(again, true);
        TestGame.portal(again, new Vec3(1, 65.5, 0.5), new Vec3(0, 80, 0));
        TestGame.tick(next, 20);
        // framed still names the right cells, because opening returns the same coordinates for
        // every level.
        assertTrue(all(again, framed, PortalPlaceholderBlock.instance));
    }

    @Test
    void breakablePortalIsIntactWhileItsFrameStands() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        Set<BlockPos> cells = opening(level, true);
        // breakable has already filled the opening with placeholders before the portal is added.
        GeneralBreakablePortal portal = breakable(level, cells);
        level.addFreshEntity(portal);
        TestGame.tick(server, 40);
        assertTrue(portal.isIntactNow());
        assertFalse(portal.isRemoved());

        // (-1, 65, 0) is the frame block to the left of the opening. isIntactNow reflects its loss
        // at once, and the removal itself happens on the following ticks.
        level.setBlockAndUpdate(new BlockPos(-1, 65, 0), Blocks.AIR.defaultBlockState());
        assertFalse(portal.isIntactNow());
        TestGame.tick(server, 20);
        assertTrue(portal.isRemoved());
        assertTrue(all(level, cells, Blocks.AIR));
    }

    /** A breakable portal in the opening, which gets placeholders; not yet added. */
    static GeneralBreakablePortal breakable(ServerLevel level, Set<BlockPos> cells) {
        cells.forEach(cell -> level.setBlockAndUpdate(cell, PortalPlaceholderBlock.instance.defaultBlockState()));
        GeneralBreakablePortal portal = GeneralBreakablePortal.ENTITY_TYPE.create(level);
        portal.setOriginPos(new Vec3(1, 65.5, 0.5));
        // The portal is 2 wide along x and 3 high along y, so its normal W × H is +z.
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3);
        portal.setDestination(Level.NETHER, new Vec3(0, 80, 0));
        // The shape is set directly; it holds the cells checked against the frame.
        portal.blockPortalShape = new BlockPortalShape(cells, Direction.Axis.Z);
        return portal;
    }

    @Test
    void breakablePortalLoadedFromItsSavedDataBreaksWithItsFrame() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        // The portal is saved without its id and loaded into a new entity. The frame breaking
        // after addFreshEntity still removes it, so the shape survives the save.
        CompoundTag saved = breakable(level, opening(level, true)).saveWithoutId(new CompoundTag());
        GeneralBreakablePortal loaded = GeneralBreakablePortal.ENTITY_TYPE.create(level);
        loaded.load(saved);
        level.addFreshEntity(loaded);
        level.setBlockAndUpdate(new BlockPos(-1, 65, 0), Blocks.AIR.defaultBlockState());
        TestGame.tick(server, 20);
        assertTrue(loaded.isRemoved());
    }

    @Test
    void verticalConnectorCancelsOtherTravelOnlyMidCrossing() {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        VerticalConnectingPortal floor = VerticalConnectingPortal.ENTITY_TYPE.create(level);
        floor.setOriginPos(new Vec3(0, 0, 0));
        // W x H = (1, 0, 0) x (0, 0, -1) = +y: a floor.
        floor.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 0, -1), 1e6, 1e6);
        floor.setDestination(Level.NETHER, new Vec3(0, 256, 0));
        // The floor is added to the level's global portal storage, not spawned as an entity.
        GlobalPortalStorage.get(level).data.add(floor);

        Entity walker = TestGame.Walker.TYPE.create(level);
        level.addFreshEntity(walker);
        walker.setPos(new Vec3(5, 10, 5));
        // At y 10, above the floor plane at y 0, travel to the End goes ahead; at y -0.5, just
        // below the plane, the same event is cancelled.
        assertFalse(NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(walker, Level.END)).isCanceled());
        walker.setPos(new Vec3(5, -0.5, 5));
        assertTrue(NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(walker, Level.END)).isCanceled());
    }
}
