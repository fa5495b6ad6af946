/*
 * Runs a server and a client in one process and checks the core's networking end to end: portal
 * and global-portal sync, dimension id sync, teleport requests, the configuration-phase version
 * handshake, remote calls by class and method name, position packets that carry a dimension,
 * packets redirected to a named client level, and portal spawn data. join builds a fresh server
 * and player for each test, adds the player to the overworld, connects the client end and posts
 * the client login event. leave disconnects, posts the logout event and clears the client level,
 * so each test starts from the same state.
 */
package velretix.imm_ptl.core.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.configuration.ClientConfigurationPacketListener;
import net.minecraft.network.protocol.configuration.ServerConfigurationPacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.handlers.ClientPayloadHandler;
import net.neoforged.neoforge.network.handling.ClientPayloadContext;
import net.neoforged.neoforge.network.payload.AdvancedAddEntityPayload;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalDriver;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortals;
import velretix.imm_ptl.core.mixin.client.sync.MixinClientPacketListener;
import velretix.imm_ptl.core.mixin.common.position_sync.MixinClientboundPlayerPositionPacket;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalPortalStorage;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;
import velretix.imm_ptl.core.teleportation.ServerTeleportationManager;
import velretix.q_misc_util.MiscNetworking;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.dimension.DimensionIntId;
import velretix.q_misc_util.my_util.DQuaternion;

/** A server and a client in one process, joined by the stand-in connection that encodes and decodes every payload. */
class NetworkingTest {
    MinecraftServer server;
    ServerPlayer player;
    /**
     * One client instance shared by all tests; its level is cleared after each test.
     */
    Minecraft client = Minecraft.getInstance();
    /**
     * The client side of the joined connection, which handles the packets sent to it and is
     * disconnected in leave.
     */
    TestGame.ClientEnd clientEnd;

    @BeforeEach
    void join() {
        server = TestGame.server();
        player = TestGame.player(server, server.overworld());
        server.overworld().addFreshEntity(player);
        clientEnd = TestGame.joinClient(player);
        // The login event is posted by hand after joining, so client-side login listeners run as
        // they would on a real login.
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(client.player));
    }

    @AfterEach
    void leave() {
        // Undoes join in reverse: disconnect, then the logout event, then clearing the client
        // level.
        NetworkRegistry.disconnect(clientEnd);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(client.player));
        client.clearClientLevel(null);
    }

    @Test
    void payloadsCrossTheConnectionAndTheirHandlersAct() {
        // Portal sync: the client's copy of a portal takes the server's new destination.
        Portal portal = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(0, 80, 0));
        // The client copy takes the server portal's entity id, so the sync finds it by that id.
        Portal copy = Portal.ENTITY_TYPE.create(client.level);
        copy.setId(portal.getId());
        client.level.addEntity(copy);
        portal.setDestination(Level.NETHER, new Vec3(7, 90, 7));
        // The sync is queued for the next tick, hence the single server tick before the copy is
        // checked.
        portal.reloadAndSyncToClientNextTick();
        TestGame.tick(server, 1);
        assertEquals(new Vec3(7, 90, 7), copy.getDestPos());
        assertSame(Level.NETHER, copy.getDestDim());

        // Global portal sync: a player who joins, whose client has no nether yet, gets one with the server's floor
        // connector.
        VerticalConnectingPortal floor = VerticalConnectingPortal.ENTITY_TYPE.create(server.getLevel(Level.NETHER));
        floor.setOrientationAndSize(new Vec3(1, 0, 0), new Vec3(0, 0, -1), 100, 100);
        floor.setDestination(Level.OVERWORLD, new Vec3(0, 320, 0));
        // Added straight to the nether's global portal storage; the login event posted next is
        // what sends it to the client.
        GlobalPortalStorage.get(server.getLevel(Level.NETHER)).data.add(floor);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // The client had no nether before the login event, so this is the level the sync created.
        ClientLevel clientNether = ClientWorldLoader.getOptionalWorld(Level.NETHER);
        List<Portal> received = GlobalPortalStorage.getGlobalPortals(clientNether);
        assertEquals(1, received.size());
        assertTrue(received.get(0) instanceof VerticalConnectingPortal);
        // The matching UUID and subclass show the portal was rebuilt on the client with its type
        // kept.
        assertEquals(floor.getUUID(), received.get(0).getUUID());

        // Dimension ids: the client learns the server's numbering.
        MiscNetworking.sendDimIdSync(player);
        assertEquals(DimensionIntId.getServerMap(server).toIntegerId(Level.NETHER),
            DimensionIntId.getClientMap().toIntegerId(Level.NETHER));

        // Teleport request: a crossing far from the portal is refused, one at the portal is carried out.
        Vec3 crossing = new Vec3(0.5, 65, 0.4);
        // The player stands at 30, 65, 30, about 42 blocks from the portal at 0.5, 65.5, 0.5, and
        // the request names that spot, so the server keeps the player in the overworld.
        player.setPos(new Vec3(30, 65, 30));
        PacketDistributor.sendToServer(new ImmPtlNetworking.TeleportPacket(Level.OVERWORLD, new Vec3(30, 65, 30), portal.getUUID()));
        assertSame(Level.OVERWORLD, player.level().dimension());
        player.setPos(crossing);
        // This time the player stands at the crossing point right at the portal, and the request
        // is carried out.
        PacketDistributor.sendToServer(new ImmPtlNetworking.TeleportPacket(Level.OVERWORLD, crossing, portal.getUUID()));
        assertSame(Level.NETHER, player.level().dimension());
        // The player lands on the crossing point mapped through the portal's transform, to within
        // 1e-9.
        assertTrue(player.position().distanceTo(portal.transformPoint(crossing)) < 1e-9);
    }

    /** A server of another portal protocol version. */
    record OtherVersionTask(ConfigurationTask.Type type) implements ICustomConfigurationTask {
        @Override
        public void run(Consumer<CustomPacketPayload> sender) {
            // Announces a version one above this build's, so the two sides' versions differ.
            sender.accept(new ImmPtlNetworkConfig.S2CConfigStartPacket(ImmPtlNetworkConfig.PROTOCOL_VERSION + 1));
        }
    }

    @Test
    void configurationHandshakeEndsWhenTheClientAnswersAndAnotherVersionLeavesUnlessTolerant() {
        ServerConfigurationPacketListener serverEnd = new ServerConfigurationPacketListener() { };
        ClientConfigurationPacketListener configuring = new ClientConfigurationPacketListener() { };
        NetworkRegistry.connect(serverEnd, null, configuring, null);
        // Collects the tasks the mod registers for this connection and starts each one; with
        // matching versions the client answers at once, so no task is left running.
        RegisterConfigurationTasksEvent tasks = TestGame.startMod().getEventBus().post(new RegisterConfigurationTasksEvent(serverEnd));
        tasks.getTasks().forEach(task -> NetworkRegistry.startTask(serverEnd, task));
        assertNull(NetworkRegistry.getCurrentTask(serverEnd), "the client's answer ends the server's task");
        assertNull(NetworkRegistry.getDisconnectReason(serverEnd));

        try {
            // With false, the client rejects the mismatch and is disconnected while the server
            // task stays open; with true, the client answers anyway, which ends the task and keeps
            // it connected.
            for (boolean tolerant : new boolean[] {false, true}) {
                IPConfig.getConfig().clientTolerantVersionMismatchWithServer = tolerant;
                // A new client listener for each case, so a disconnect reason from the first case
                // is not read in the second.
                NetworkRegistry.connect(serverEnd, null, configuring = new ClientConfigurationPacketListener() { }, null);
                NetworkRegistry.startTask(serverEnd, new OtherVersionTask(ImmPtlNetworkConfig.TASK_TYPE));
                assertEquals(!tolerant, NetworkRegistry.getDisconnectReason(configuring) != null);
                assertEquals(tolerant, NetworkRegistry.getCurrentTask(serverEnd) == null);
            }
        } finally {
            // The config is global, so the default false is restored even when an assertion fails.
            IPConfig.getConfig().clientTolerantVersionMismatchWithServer = false;
        }
    }

    @Test
    void remoteCallByNameReachesItsStaticMethodOnly() {
        // The target is the class's binary name, a dot and the method name; the arguments 3,
        // "three" and the nether key arrive in that order.
        McRemoteProcedureCall.tellClientToInvoke(player, RemoteCallables.class.getName() + ".record", 3, "three", Level.NETHER);
        assertEquals(List.of(3, "three", Level.NETHER), RemoteCallables.CALLS);
        // Only methods of RemoteCallables classes answer: anything else is not called.
        McRemoteProcedureCall.tellClientToInvoke(player, NetworkingTest.class.getName() + ".notRemote", 4);
        // The count stays at 3, so notRemote was not run, though it is public and static.
        assertEquals(3, RemoteCallables.CALLS.size());
    }

    /**
     * Has the shape of a callable but sits outside RemoteCallables; if it ran, it would add a
     * fourth entry.
     */
    public static void notRemote(Integer value) {
        RemoteCallables.CALLS.add(value);
    }

    public static class RemoteCallables {
        /**
         * Static and never cleared, so the sizes asserted assume this test's calls are the only
         * ones.
         */
        static final List<Object> CALLS = new ArrayList<>();

        public static void record(Integer number, String text, ResourceKey<Level> dimension) {
            CALLS.addAll(List.of(number, text, dimension));
        }
    }

    @Test
    void playerMovedIntoAnotherLevelGetsNoRespawnAndItsPositionPacketMovesTheClientThere() {
        // Installed before the teleport so that every packet the teleport sends goes through the
        // send hook.
        HookedConnection connection = HookedConnection.install(player);
        ServerTeleportationManager.of(server).forceTeleportPlayer(player, Level.NETHER, new Vec3(8, 70, 8));
        assertSame(server.getLevel(Level.NETHER), player.level());
        // The move between levels sends no respawn packet; the last packet sent is the position
        // packet that carries the target dimension.
        assertFalse(connection.sent.stream().anyMatch(packet -> packet instanceof ClientboundRespawnPacket));
        HookedConnection.PositionPacket sent = (HookedConnection.PositionPacket) connection.sent.getLast();
        assertSame(Level.NETHER, sent.ip_getPlayerDimension());

        // on the wire, the dimension follows the packet's own fields
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The vanilla fields are encoded first and the write handler then appends the dimension,
        // the same order in which the read handler takes them after decoding.
        ClientboundPlayerPositionPacket.STREAM_CODEC.encode(buf, sent);
        TestGame.handler(sent.added, MixinClientboundPlayerPositionPacket.class, "ip_writeDimension", buf, new CallbackInfo("write", false));
        HookedConnection.PositionPacket received = new HookedConnection.PositionPacket(ClientboundPlayerPositionPacket.STREAM_CODEC.decode(buf));
        // Decoding the vanilla fields leaves the buffer positioned at the dimension, which the
        // read handler stores in the new packet's added members.
        TestGame.handler(received.added, MixinClientboundPlayerPositionPacket.class, "ip_readDimension", buf, new CallbackInfo("<init>", false));

        // the client moves its player into the nether before the game handles the packet
        TestGame.handler(new MixinClientPacketListener(), MixinClientPacketListener.class, "ip_moveToPacketDimension",
            received, new CallbackInfo("handleMovePlayer", false));
        // Only the received packet was handled, yet the client player is now in the nether client
        // level at the packet's position.
        assertSame(Level.NETHER, client.player.level().dimension());
        assertSame(client.level, client.player.level());
        assertEquals(new Vec3(8, 70, 8), client.player.position());
        // the connection's handlers write into the nether from now on
        Boarding inNether = Boarding.in(client.level);
        inNether.packet().handle(clientEnd);
        assertTrue(inNether.seated());
    }

    /** A walker and a boat in a client level, and the packet that seats the walker, who stays unseated until it is handled. */
    record Boarding(Entity boat, Entity rider, ClientboundSetPassengersPacket packet) {
        /**
         * Starting the ride before building the packet and stopping it afterwards lets the packet
         * hold the rider as a passenger while the level shows it unseated, so seated() turns true
         * only once the packet is handled.
         */
        static Boarding in(ClientLevel level) {
            Entity boat = TestGame.Walker.TYPE.create(level);
            Entity rider = TestGame.Walker.TYPE.create(level);
            level.addEntity(boat);
            level.addEntity(rider);
            rider.startRiding(boat);
            ClientboundSetPassengersPacket packet = new ClientboundSetPassengersPacket(boat);
            rider.stopRiding();
            return new Boarding(boat, rider, packet);
        }

        boolean seated() {
            // An identity check: the rider's vehicle must be this exact boat.
            return rider.getVehicle() == boat;
        }
    }

    @Test
    void redirectedPacketIsHandledInTheNamedClientLevel() {
        Boarding inNether = Boarding.in(ClientWorldLoader.getWorld(Level.NETHER));
        // The packet is wrapped with the nether's key and sent to the player; the client handles
        // it in its nether level even though its current level stays the overworld.
        PacketRedirection.sendRedirectedMessage(player, Level.NETHER, inNether.packet());
        assertTrue(inNether.seated());
        assertSame(Level.OVERWORLD, client.level.dimension());
        // No world switch remains active once the redirected packet has been handled.
        assertFalse(ClientWorldLoader.getIsWorldSwitched());
        // afterwards the connection writes into the player's level again
        Boarding inOverworld = Boarding.in(client.level);
        inOverworld.packet().handle(clientEnd);
        assertTrue(inOverworld.seated());
    }

    @Test
    void portalSpawnDataGivesTheClientPortalTheServersState() {
        Portal portal = TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(0, 80, 0));
        UUID ship = UUID.randomUUID();
        // A ship driver on this side's animations, so the spawn data also has to carry its carrier
        // UUID.
        portal.animation.thisSideAnimations.add(new IPShipPortalDriver(Level.OVERWORLD, ship, Vec3.ZERO, Vec3.ZERO, DQuaternion.identity));
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), portal.registryAccess(), ConnectionType.NEOFORGE);
        // Written into a registry-aware buffer, so the client can read the same bytes back with
        // registry access.
        portal.writeSpawnData(buf);
        Portal copy = Portal.ENTITY_TYPE.create(client.level);
        copy.setId(portal.getId());
        client.level.addEntity(copy);

        // The bytes reach the client through the add-entity payload handler, which finds the copy
        // by the shared id and reads the spawn data into it.
        ClientPayloadHandler.handle(new AdvancedAddEntityPayload(portal.getId(), ByteBufUtil.getBytes(buf)),
            new ClientPayloadContext(clientEnd, AdvancedAddEntityPayload.TYPE.id()));
        // The size and destination are not set on the copy here, so they can only have come from
        // the server portal's spawn data.
        assertEquals(2, copy.getWidth());
        assertEquals(3, copy.getHeight());
        assertSame(Level.NETHER, copy.getDestDim());
        assertEquals(new Vec3(0, 80, 0), copy.getDestPos());
        // The carrier read back equals the random UUID, so the driver survived the round trip.
        assertEquals(ship, IPShipPortals.clusterMountOf(copy).carrier());
    }
}
