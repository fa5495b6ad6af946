/*
 * Tests portals whose obsidian frame and opening are assembled into a Sable ship. mountedPortal
 * builds a 2x3 portal and calls Sable's block move between the portal-break mixin's two handlers,
 * reached by reflection in the order the applied mixin runs them. The tests then check that moving
 * the ship moves the portal's origin and that breaking a frame block on the ship removes the
 * portal. A portal saved and loaded again as a new entity still follows its ship, and a client
 * entity with the same id gets the same origin and cluster mount.
 */
package velretix.imm_ptl.core.compat.ship_portals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ryanhcode.sable.api.SubLevelAssemblyHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.joml.Quaterniond;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_sable.MixinSableAssembly_PortalBreak;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.nether_portal.BlockPortalShape;
import velretix.imm_ptl.core.portal.nether_portal.GeneralBreakablePortal;

/** Portals whose frame Sable assembles into a ship. */
class ShipPortalAnchorsTest {
    /** Sable's block move with MixinSableAssembly_PortalBreak's handlers around it, as the applied mixin runs them. */
    private static void moveBlocks(ServerLevel level, SubLevelAssemblyHelper.AssemblyTransform transform, Set<BlockPos> blocks)
        throws ReflectiveOperationException {
        // Both handlers share this signature, so one array is used for both lookups.
        Class<?>[] params = {ServerLevel.class, SubLevelAssemblyHelper.AssemblyTransform.class, Iterable.class, CallbackInfo.class};
        Method before = MixinSableAssembly_PortalBreak.class.getDeclaredMethod("ip_breakPortalsBeforeMove", params);
        Method after = MixinSableAssembly_PortalBreak.class.getDeclaredMethod("ip_afterMove", params);
        before.setAccessible(true);
        after.setAccessible(true);
        // The handlers are static, so they are invoked with a null receiver and a non-cancellable
        // callback.
        before.invoke(null, level, transform, blocks, new CallbackInfo("moveBlocks", false));
        SubLevelAssemblyHelper.moveBlocks(level, transform, blocks);
        after.invoke(null, level, transform, blocks, new CallbackInfo("moveBlocks", false));
    }

    /** A portal in an obsidian frame (the opening x 0..1, y 64..66 at z 0) that Sable assembles into a new ship posed there. */
    private static GeneralBreakablePortal mountedPortal(ServerLevel level) throws ReflectiveOperationException {
        Set<BlockPos> area = new HashSet<>();
        // betweenClosed hands out a reused mutable position, so each one is copied with
        // immutable() before it is stored. The area is x 0 to 1 and y 64 to 66, giving 6 blocks.
        BlockPos.betweenClosed(new BlockPos(0, 64, 0), new BlockPos(1, 66, 0)).forEach(pos -> area.add(pos.immutable()));
        BlockPortalShape shape = new BlockPortalShape(area, Direction.Axis.Z);
        // The frame is filled before the placeholders, so the opening is enclosed once it fills.
        shape.frameAreaWithoutCorner.forEach(pos -> level.setBlockAndUpdate(pos, Blocks.OBSIDIAN.defaultBlockState()));
        area.forEach(pos -> level.setBlockAndUpdate(pos, PortalPlaceholderBlock.instance.defaultBlockState()));
        GeneralBreakablePortal portal = GeneralBreakablePortal.ENTITY_TYPE.create(level);
        // The opening covers x 0 to 2 and y 64 to 67 in the block at z 0, so its centre is (1,
        // 65.5, 0.5).
        portal.setOriginPos(new Vec3(1, 65.5, 0.5));
        portal.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 1, 0), 2, 3);
        portal.setDestination(Level.NETHER, new Vec3(0, 80, 0));
        portal.blockPortalShape = shape;
        level.addFreshEntity(portal);
        // a new ship whose plot corner is posed at (0, 64, 0); Sable moves the frame and opening into the plot
        ServerSubLevel ship = SubLevelContainer.getContainer(level).allocateSubLevel(UUID.randomUUID(), 1, 0, new Pose3d());
        ChunkPos chunk = ship.getPlot().getChunkMin();
        BlockPos plotCorner = new BlockPos(chunk.getMinBlockX(), 64, chunk.getMinBlockZ());
        // Rotation point and position together put the plot corner at world (0, 64, 0), where the
        // blocks were, so assembly leaves them in place.
        ship.logicalPose().rotationPoint().set(plotCorner.getX(), plotCorner.getY(), plotCorner.getZ());
        ship.logicalPose().position().set(0, 64, 0);
        Set<BlockPos> blocks = new HashSet<>(area);
        blocks.addAll(shape.frameAreaWithoutCorner);
        // The transform maps world (0, 64, 0) to the plot corner with no rotation, and it moves
        // both the opening and the frame blocks.
        moveBlocks(level, new SubLevelAssemblyHelper.AssemblyTransform(BlockPos.ZERO.offset(0, 64, 0), plotCorner, new Quaterniond()), blocks);
        return portal;
    }

    @Test
    void aPortalBuiltOnAShipFollowsItAndBreaksWithItsFrame() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        GeneralBreakablePortal portal = mountedPortal(level);
        // The carrier recorded for the portal is the ship that was assembled.
        ServerSubLevel ship = IPShipPortalAnchors.mountFor(portal).carrier();

        // the ship moves 5 blocks east: the portal goes with it
        ship.logicalPose().position().set(5, 64, 0);
        // One tick lets the ship's new position carry over to the portal.
        TestGame.tick(server, 1);
        // The ship moved from x 0 to 5, so the origin moves from x 1 to 1 + 5 = 6.
        assertEquals(new Vec3(6, 65.5, 0.5), portal.getOriginPos());
        assertFalse(portal.isRemoved());

        // a frame block on the ship (beside the opening's lowest block) is broken: so is the portal
        level.setBlockAndUpdate(portal.blockPortalShape.anchor.offset(-1, 1, 0), Blocks.AIR.defaultBlockState());
        // Runs 20 ticks before checking that the portal was removed.
        TestGame.tick(server, 20);
        assertTrue(portal.isRemoved());
    }

    @Test
    void aShipMountedPortalLoadedAgainFollowsItsShipAndAClientSeesItMove() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        GeneralBreakablePortal saved = mountedPortal(level);
        ServerSubLevel ship = IPShipPortalAnchors.mountFor(saved).carrier();
        // its chunk is unloaded and loaded again: a new entity from the saved data
        CompoundTag tag = saved.saveWithoutId(new CompoundTag());
        saved.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        GeneralBreakablePortal portal = GeneralBreakablePortal.ENTITY_TYPE.create(level);
        portal.load(tag);
        level.addFreshEntity(portal);
        // a client that has the portal
        ServerPlayer player = new ServerPlayer(server, level, "Steve");
        level.addFreshEntity(player);
        ClientGamePacketListener clientEnd = TestGame.joinClient(player);
        Minecraft client = Minecraft.getInstance();
        try {
            GeneralBreakablePortal copy = GeneralBreakablePortal.ENTITY_TYPE.create(client.level);
            // Gives the client copy the server entity's id so the server's updates for that id
            // reach it.
            copy.setId(portal.getId());
            client.level.addEntity(copy);

            ship.logicalPose().position().set(5, 64, 0);
            TestGame.tick(server, 1);
            assertEquals(new Vec3(6, 65.5, 0.5), portal.getOriginPos());
            assertEquals(new Vec3(6, 65.5, 0.5), copy.getOriginPos());
            // The client copy is asked for its cluster mount, and it names the ship by its id.
            assertEquals(ship.getUniqueId(), IPShipPortals.clusterMountOf(copy).carrier());
        } finally {
            NetworkRegistry.disconnect(clientEnd);
            // Disconnects and clears the client level even when an assertion fails.
            client.clearClientLevel(null);
        }
    }
}
