package velretix.imm_ptl.core.compat.sable_integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ryanhcode.sable.network.tcp.SableTCPPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import foundry.veil.api.network.handler.PacketContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.PlayerMap;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.TestGame;
import velretix.imm_ptl.core.compat.mixin_sable.MixinChunkHolder_PortalViewers;
import velretix.imm_ptl.core.compat.mixin_sable.MixinChunkMap_PortalViewers;
import velretix.imm_ptl.core.mixin.common.chunk_sync.IPChunkMapAccessor;
import velretix.imm_ptl.core.network.HookedConnection;
import velretix.imm_ptl.core.network.PacketRedirection;
import velretix.q_misc_util.dimension.DimensionIntId;

/**
 * Ships of the nether seen through a portal by a player in the overworld, as the server tick syncs them.
 *
 * <p>IPShipThroughPortalSync works only with its accessor mixin on Sable's tracking system: the test sets the flag it
 * keeps for that. The accessor's static invoker for a ship's plot id cannot be played here (only Mixin replaces its
 * body), so no first full sync can be sent: the records such syncs leave are put in place instead. The player's
 * connection has the core's send hook, which wraps what is sent in a forced redirect as packets of the ship's dimension.
 */
class ShipThroughPortalSyncTest {
    /** As many ships as one player may be synced through portals (IPShipThroughPortalSync.MAX_SHIPS_PER_PLAYER). */
    private static final int CAP = 40;

    @Test
    @SuppressWarnings("unchecked")
    void shipsSyncedUpToTheCapStillGetTheirLateChunks() throws Exception {
        Field available = IPShipThroughPortalSync.class.getDeclaredField("accessorAvailable");
        available.setAccessible(true);
        // The old value is restored in the finally block, so other tests see the flag as it was.
        Object wasAvailable = available.get(null);
        try {
            MinecraftServer server = TestGame.server();
            ServerLevel overworld = server.overworld();
            ServerLevel nether = server.getLevel(Level.NETHER);
            TestGame.portal(overworld, new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
            // The player is made directly, in the overworld, on the near side of the portal.
            ServerPlayer player = new ServerPlayer(server, overworld, "Steve");
            player.setPos(new Vec3(0.5, 64, 5.5));
            overworld.addFreshEntity(player);
            // With the hook installed, every packet sent to the player is recorded in
            // connection.sent.
            HookedConnection.install(player);
            // ships behind the portal: ids 1..CAP are synced already, id 0 is new; a UUID hashes to its bits here, so the
            // player's map of visible ships walks id 0 first
            List<ServerSubLevel> synced = new ArrayList<>();
            // There are CAP + 1 ships in total. Plots are laid out 16 wide, so each ship has its
            // own plot; for example, k = 40 goes to plot (8, 2).
            for (int k = 0; k <= CAP; k++) {
                ServerSubLevel ship = Ships.ship(nether, new UUID(0, k), k % 16, k / 16, 1, new Vec3(100, 70, -6));
                if (k > 0) {
                    synced.add(ship);
                }
            }
            TestGame.tick(server, 1);
            // The flag is turned on only after the first tick, just before the records are put in
            // place.
            available.set(null, Boolean.TRUE);
            // the records of full syncs sent before the ships' plot chunks had loaded
            Class<?> record = Class.forName(IPShipThroughPortalSync.class.getName() + "$Synced");
            Constructor<?> newRecord = record.getDeclaredConstructor(ResourceKey.class, long.class);
            newRecord.setAccessible(true);
            Map<UUID, Object> records = new HashMap<>();
            for (ServerSubLevel ship : synced) {
                // Each record holds the ship's dimension and its plot position packed into a long.
                records.put(ship.getUniqueId(), newRecord.newInstance(Level.NETHER, ship.getPlot().plotPos.toLong()));
            }
            Field syncedField = IPShipThroughPortalSync.class.getDeclaredField("SYNCED");
            syncedField.setAccessible(true);
            ((Map<UUID, Map<UUID, Object>>) syncedField.get(null)).put(player.getUUID(), records);

            // one rescan: the new ship meets the cap, the synced ones get the chunks their full syncs lacked, as nether packets
            TestGame.tick(server, 10);

            Set<ChunkPos> sent = new HashSet<>();
            for (var packet : player.connection.sent) {
                // Only chunk packets wrapped in a redirect payload count as sent to the ship's
                // dimension.
                if (packet instanceof ClientboundCustomPayloadPacket custom && custom.payload() instanceof PacketRedirection.Payload redirected
                    && redirected.packet() instanceof ClientboundLevelChunkWithLightPacket chunk) {
                    assertEquals(DimensionIntId.getServerMap(server).toIntegerId(Level.NETHER), redirected.dimensionIntId());
                    sent.add(new ChunkPos(chunk.getX(), chunk.getZ()));
                }
            }
            for (ServerSubLevel ship : synced) {
                // The first plot chunk of every already synced ship must have been sent.
                assertTrue(sent.contains(ship.getPlot().getChunkMin()), ship.getUniqueId().toString());
            }

            // a Sable payload that another path sends in a forced redirect goes out as it is
            ClientboundCustomPayloadPacket sablePayload = new ClientboundCustomPayloadPacket(new SableTCPPacket() {
                @Override
                public void handle(PacketContext context) {
                }

                @Override
                public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
                    return SableTCPPacket.type("test");
                }
            });
            PacketRedirection.withForceRedirect(nether, () -> player.connection.send(sablePayload));
            // The same instance must come out, without being wrapped again.
            assertSame(sablePayload, player.connection.sent.getLast());
        } finally {
            available.set(null, wasAvailable);
            // The static sync state is cleared even if the test fails, so no records leak into
            // other tests.
            IPShipThroughPortalSync.reset();
        }
    }

    /** A chunk map once IPChunkMapAccessor is mixed in; vanilla's own tracking has no player here. */
    static final class AccessibleChunkMap extends ChunkMap implements IPChunkMapAccessor {
        AccessibleChunkMap() {
            super(10);
        }

        @Override
        public boolean ip_isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
            // Vanilla tracking never reports a chunk as tracked here, so the player can only be
            // among the chunk's players through the portal.
            return false;
        }

        @Override
        public PlayerMap ip_getPlayerMap() {
            return new PlayerMap();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPlayerSeeingTheNetherThroughAPortalIsAmongTheChunksPlayers() throws Exception {
        MinecraftServer server = TestGame.server();
        ServerLevel nether = server.getLevel(Level.NETHER);
        TestGame.portal(server.overworld(), new Vec3(0.5, 65.5, 0.5), new Vec3(100.5, 70.5, 0.5));
        ServerPlayer player = new ServerPlayer(server, server.overworld(), "Steve");
        player.setPos(new Vec3(0.5, 64, 5.5));
        server.overworld().addFreshEntity(player);
        // Mixin's part: the nether's chunk map with the accessor, and the mixin's shadow of its level.
        Field chunkMap = ServerChunkCache.class.getField("chunkMap");
        chunkMap.setAccessible(true);
        // The nether's chunk map is replaced, so the mixin's calls through IPChunkMapAccessor
        // reach the class above.
        chunkMap.set(nether.getChunkSource(), new AccessibleChunkMap());
        MixinChunkMap_PortalViewers mixin = new MixinChunkMap_PortalViewers();
        Field level = MixinChunkMap_PortalViewers.class.getDeclaredField("level");
        level.setAccessible(true);
        level.set(mixin, nether);

        CallbackInfoReturnable<List<ServerPlayer>> players = new CallbackInfoReturnable<>("getPlayers", true);
        // Chunk (6, 0) covers blocks x 96 to 111 and z 0 to 15, so it contains the portal's
        // destination (100.5, 70.5, 0.5).
        TestGame.handler(mixin, MixinChunkMap_PortalViewers.class, "ip_getPlayersWithPortalViewers", new ChunkPos(6, 0), false, players);
        // The overworld player is the only one returned, as a viewer through the portal.
        assertEquals(List.of(player), players.getReturnValue());

        // what the chunk sends to its players goes out to them as a nether packet
        HookedConnection.install(player);
        MixinChunkHolder_PortalViewers holder = new MixinChunkHolder_PortalViewers();
        Field holderLevel = MixinChunkHolder_PortalViewers.class.getDeclaredField("levelHeightAccessor");
        holderLevel.setAccessible(true);
        holderLevel.set(holder, nether);
        // Block (100, 70, 0) lies in chunk (6, 0), the same chunk as above.
        ClientboundLevelChunkWithLightPacket change = new ClientboundLevelChunkWithLightPacket(nether.getChunkAt(new BlockPos(100, 70, 0)));
        // This stands in for the original broadcast by sending the packet to each listed player.
        Operation<Void> broadcast = args -> {
            ((List<ServerPlayer>) args[0]).forEach(viewer -> viewer.connection.send((Packet<?>) args[1]));
            return null;
        };
        TestGame.handler(holder, MixinChunkHolder_PortalViewers.class, "ip_broadcastAsChunkDimension", players.getReturnValue(), change, broadcast);
        PacketRedirection.Payload redirected = (PacketRedirection.Payload) ((ClientboundCustomPayloadPacket) player.connection.sent.getLast()).payload();
        assertEquals(DimensionIntId.getServerMap(server).toIntegerId(Level.NETHER), redirected.dimensionIntId());
        // The chunk packet itself is wrapped in the redirect payload, not a copy of it.
        assertSame(change, redirected.packet());
    }
}
