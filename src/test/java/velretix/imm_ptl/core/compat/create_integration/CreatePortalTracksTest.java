/*
 * Tests Create tracks through portals: a track laid at a portal is bound to the track beyond it,
 * Create's portal-track provider finds the exit, same-dimension portal links count as
 * inter-dimensional and survive a save, and links reach connected clients. portalWithTracks builds
 * the shared scene of one portal with a straight track on each side, which the shaft test also
 * uses. Mixin handlers are called directly through TestGame.handler with hand-built CallbackInfo
 * objects, and the tests check whether the callback was cancelled or what return value it carries.
 * Create's own methods run first where a handler expects their result.
 */
package velretix.imm_ptl.core.compat.create_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;

import com.simibubi.create.api.contraption.train.PortalTrackProvider;
import com.simibubi.create.content.trains.graph.DimensionPalette;
import com.simibubi.create.content.trains.graph.TrackGraph;
import com.simibubi.create.content.trains.graph.TrackNode;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.AllPortalTracks;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackBlockEntity;
import com.simibubi.create.content.trains.track.TrackShape;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_create.MixinCreateAllPortalTracks;
import velretix.imm_ptl.core.compat.mixin_create.MixinTrackBlock_PortalTracks;
import velretix.imm_ptl.core.compat.mixin_create.MixinTrackEdge_SameDimensionPortals;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;

/** Create tracks through portals: laid tracks, Create's portal-track provider, same-dimension links. */
class CreatePortalTracksTest {
    /**
     * Built without registering it; the shaft and train tests reuse it along with NEAR and FAR.
     */
    static final TrackBlock TRACK = new TrackBlock(BlockBehaviour.Properties.of());
    /**
     * NEAR is on the portal's bottom row just south of the plane at z 0; FAR is on the exit's
     * bottom row at y 80, just north of it, so each track runs straight into the portal from its
     * own side.
     */
    static final BlockPos NEAR = new BlockPos(0, 64, 1);
    static final BlockPos FAR = new BlockPos(0, 80, -1);

    /**
     * Fills x 0..1, y..y+2 at z 0 with placeholder blocks on the z axis: for y 64 that is the 2 by
     * 3 block behind the portal centred at (1, 65.5, 0.5).
     */
    static void placeholders(ServerLevel level, int y) {
        for (int x = 0; x <= 1; x++) {
            for (int dy = 0; dy < 3; dy++) {
                level.setBlockAndUpdate(new BlockPos(x, y + dy, 0),
                    PortalPlaceholderBlock.instance.defaultBlockState().setValue(PortalPlaceholderBlock.AXIS, Direction.Axis.Z));
            }
        }
    }

    /** A portal filling x 0..1, y 64..66 at z 0 whose bottom row leads to x 0..1, y 80 in {@code to}; a straight track on each side. */
    static ServerLevel[] portalWithTracks(MinecraftServer server, net.minecraft.resources.ResourceKey<Level> to) {
        ServerLevel level = server.overworld();
        ServerLevel far = server.getLevel(to);
        level.setBlockAndUpdate(NEAR, TRACK.defaultBlockState());
        far.setBlockAndUpdate(FAR, TRACK.defaultBlockState());
        // The destination is set to the given dimension, so the same scene serves both the nether
        // tests and the same-dimension tests.
        TestGame.portal(level, new Vec3(1, 65.5, 0.5), new Vec3(1, 81.5, 0.5)).setDestination(to, new Vec3(1, 81.5, 0.5));
        placeholders(level, 64);
        placeholders(far, 80);
        return new ServerLevel[] {level, far};
    }

    /**
     * Runs the laid-track handler as if injected into Create's connectToPortal; true means the
     * handler cancelled the callback and so handled the link itself, false means Create's own
     * linking would go on.
     */
    static boolean laid(ServerLevel level, BlockPos pos) throws Exception {
        CallbackInfo ci = new CallbackInfo("connectToPortal", true);
        TestGame.handler(new MixinTrackBlock_PortalTracks(), MixinTrackBlock_PortalTracks.class, "ip_linkLaidTracks", level, pos, level.getBlockState(pos), ci);
        return ci.isCancelled();
    }

    @Test
    void straightTrackAtPortalIsBoundToTheFarSideAndTurnsBackWhenThePortalGoes() throws Exception {
        ServerLevel[] levels = portalWithTracks(TestGame.server(), Level.NETHER);
        ServerLevel level = levels[0];
        ServerLevel nether = levels[1];
        // Placing the placeholders already updates the neighbouring track, which schedules a tick
        // for it.
        assertTrue(level.getBlockTicks().hasScheduledTick(NEAR, TRACK), "the placed placeholder wakes the track facing it");

        assertTrue(laid(level, NEAR));
        // Each track now faces its portal: north at NEAR, which lies south of the plane, and south
        // at FAR, which lies north of it; the bound locations point at each other across the two
        // dimensions.
        assertEquals(TrackShape.TN, level.getBlockState(NEAR).getValue(TrackBlock.SHAPE));
        assertEquals(TrackShape.TS, nether.getBlockState(FAR).getValue(TrackBlock.SHAPE));
        TrackBlockEntity near = (TrackBlockEntity) level.getBlockEntity(NEAR);
        TrackBlockEntity far = (TrackBlockEntity) nether.getBlockEntity(FAR);
        assertEquals(Pair.of(Level.NETHER, FAR), near.boundLocation);
        assertEquals(Pair.of(Level.OVERWORLD, NEAR), far.boundLocation);

        // The portal block goes: Create's shape update would drop the portal end, the mixin puts a straight track back.
        BlockState state = level.getBlockState(NEAR);
        BlockPos portalBlock = NEAR.relative(Direction.NORTH);
        level.setBlockAndUpdate(portalBlock, Blocks.AIR.defaultBlockState());
        // Create's own shape update is computed first and handed to the handler as the return
        // value it may replace.
        BlockState updated = TRACK.updateShape(state, Direction.NORTH, Blocks.AIR.defaultBlockState(), level, NEAR, portalBlock);
        CallbackInfoReturnable<BlockState> cir = new CallbackInfoReturnable<>("updateShape", true, updated);
        TestGame.handler(new MixinTrackBlock_PortalTracks(), MixinTrackBlock_PortalTracks.class, "ip_keepTrackWithoutPortal",
            state, Direction.NORTH, Blocks.AIR.defaultBlockState(), level, NEAR, portalBlock, cir);
        // Instead of Create's result, the track becomes a plain straight track along z.
        assertEquals(TrackShape.ZO, cir.getReturnValue().getValue(TrackBlock.SHAPE));
        // The far end is unbound and given a scheduled tick, so it can bind again when a portal
        // returns.
        assertNull(far.boundLocation, "the far end waits for a partner again");
        assertTrue(nether.getBlockTicks().hasScheduledTick(FAR, TRACK));
    }

    @Test
    void trackWithoutPortalOrWithNothingBeyondIsLeftOrWaits() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerLevel level = server.overworld();
        level.setBlockAndUpdate(NEAR, TRACK.defaultBlockState());
        // The track is placed before any portal exists, so the handler leaves the callback alone.
        assertFalse(laid(level, NEAR), "no portal in front: Create's own linking runs");

        ServerLevel nether = server.getLevel(Level.NETHER);
        // No track is placed beyond this portal, so there is nothing for the near track to bind
        // to.
        TestGame.portal(level, new Vec3(1, 65.5, 0.5), new Vec3(1, 81.5, 0.5));
        placeholders(level, 64);
        placeholders(nether, 80);
        // Even with nothing beyond, the handler claims the link and turns the track to face the
        // portal.
        assertTrue(laid(level, NEAR));
        TrackBlockEntity near = (TrackBlockEntity) level.getBlockEntity(NEAR);
        assertEquals(TrackShape.TN, level.getBlockState(NEAR).getValue(TrackBlock.SHAPE));
        assertNull(near.boundLocation, "nothing to bind beyond the portal yet");
    }

    @Test
    void createsPortalTrackProviderFindsTheExitThroughThePortal() throws Exception {
        ServerLevel[] levels = portalWithTracks(TestGame.server(), Level.NETHER);
        // Create's defaults are registered first, then the mixin's registration handler runs as if
        // appended to registerDefaults; it is passed no instance.
        AllPortalTracks.registerDefaults();
        TestGame.handler(null, MixinCreateAllPortalTracks.class, "ip_registerImmersivePortals", new CallbackInfo("registerDefaults", false));
        PortalTrackProvider.Exit exit = PortalTrackProvider.REGISTRY.get(PortalPlaceholderBlock.instance)
            .findExit(levels[0], new BlockFace(NEAR, Direction.NORTH));
        // Looking north from NEAR through the placeholder leads to the nether level, arriving at
        // FAR facing south, back towards the portal.
        assertEquals(levels[1], exit.level());
        assertEquals(new BlockFace(FAR, Direction.SOUTH), exit.face());
    }

    @Test
    void sameDimensionPortalLinkIsInterDimensionalAndSurvivesSaveAndLoad() throws Exception {
        MinecraftServer server = TestGame.server();
        // The portal leads back into the overworld, so both track ends are in one level.
        ServerLevel level = portalWithTracks(server, Level.OVERWORLD)[0];
        assertTrue(laid(level, NEAR));
        BlockState state = level.getBlockState(NEAR);
        // Create's own connections are computed first; the handler then adds to that same
        // collection, as the later check on found shows.
        Collection<TrackNodeLocation.DiscoveredLocation> found = TRACK.getConnected(level, NEAR, state, false, null);
        TestGame.handler(new MixinTrackBlock_PortalTracks(), MixinTrackBlock_PortalTracks.class, "ip_sameDimensionPortalEdge",
            level, NEAR, state, false, null, new CallbackInfoReturnable<>("getConnected", false, found));
        // The point on the near track's portal edge and the matching point at the exit, both in
        // the overworld.
        TrackNodeLocation face = new TrackNodeLocation(0.5, 64, 1).in(level);
        TrackNodeLocation boundFace = new TrackNodeLocation(0.5, 80, 0).in(level);
        // The portal face is forced to be a graph node, so an edge can end exactly there.
        assertTrue(found.stream().anyMatch(l -> l.equals(face) && l.shouldForceNode()));

        MixinTrackEdge_SameDimensionPortals edge = new MixinTrackEdge_SameDimensionPortals();
        edge.node1 = new TrackNode(face);
        edge.node2 = new TrackNode(boundFace);
        // Create answers false because both nodes share a level; the handler turns that into true
        // for a registered portal link.
        assertTrue((Boolean) TestGame.handler(edge, MixinTrackEdge_SameDimensionPortals.class, "ip_sameDimensionPortal", false));
        CompoundTag saved = new CompoundTag();
        // The handler writes the link into the tag Create's write returns, so it is stored with
        // the edge.
        TestGame.handler(edge, MixinTrackEdge_SameDimensionPortals.class, "ip_saveLink", new DimensionPalette(), new CallbackInfoReturnable<>("write", false, saved));

        // Stopping the server drops every registered link, so the check after reading proves that
        // the read restored it.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        assertFalse(IPCreatePortalEdges.isLink(face, boundFace), "links are dropped with the server");
        TestGame.handler(null, MixinTrackEdge_SameDimensionPortals.class, "ip_readLink", edge.node1, edge.node2, saved, new TrackGraph(), new DimensionPalette(),
            new CallbackInfoReturnable<>("read", false, null));
        // Checked with the nodes in reverse order: a restored link is found from either end.
        assertTrue(IPCreatePortalEdges.isLink(boundFace, face));
    }

    @Test
    void portalLinksReachTheClientsOfTheServer() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerLevel level = portalWithTracks(server, Level.OVERWORLD)[0];
        // A player with a client end joined, so server ticks send the link data to the client.
        ServerPlayer player = new ServerPlayer(server, level, "Alex");
        level.addFreshEntity(player);
        ClientGamePacketListener clientEnd = TestGame.joinClient(player);
        Minecraft client = Minecraft.getInstance();
        try {
            assertTrue(laid(level, NEAR));
            BlockState state = level.getBlockState(NEAR);
            TestGame.handler(new MixinTrackBlock_PortalTracks(), MixinTrackBlock_PortalTracks.class, "ip_sameDimensionPortalEdge",
                level, NEAR, state, false, null, new CallbackInfoReturnable<>("getConnected", false, TRACK.getConnected(level, NEAR, state, false, null)));
            // The version counts how many times the client's link table was replaced; one tick
            // should replace it exactly once.
            int version = IPCreatePortalEdges.version();
            TestGame.tick(server, 1);
            // The client replaced its links with the decoded copy: same link, same dimension.
            assertEquals(version + 1, IPCreatePortalEdges.version());
            assertTrue(IPCreatePortalEdges.isLink(new TrackNodeLocation(0.5, 64, 1).in(level), new TrackNodeLocation(0.5, 80, 0).in(level)));
        } finally {
            // Disconnect and drop the client level, so later tests start without a joined client.
            NetworkRegistry.disconnect(clientEnd);
            client.clearClientLevel(null);
        }
    }
}
