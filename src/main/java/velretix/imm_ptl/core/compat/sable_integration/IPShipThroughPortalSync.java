package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotDualPacket;
import dev.ryanhcode.sable.network.packets.ClientboundSableSnapshotInfoDualPacket;
import dev.ryanhcode.sable.network.packets.tcp.ClientboundStopTrackingSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.plot.SubLevelPlayerChunkSender;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.compat.mixin_sable.IPSubLevelTrackingSystemAccessor;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddle;
import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * Shows Sable craft to players who look at them <b>through a portal</b> from another dimension.
 *
 * <p>Sable only syncs a craft to the players tracking it in the craft's own dimension.
 * This class finds the players of other dimensions who view the craft's chunks through a
 * portal (or who are far-half viewers of a straddling craft), sends them the craft's full
 * sync, its later plot chunks and its per-tick pose snapshots, all redirected into the
 * craft's dimension, and stops the tracking again when they no longer see it.
 */
public final class IPShipThroughPortalSync {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private static final int RESCAN_INTERVAL_TICKS = 10;
    
    /** Most craft synced through portals per player. */
    private static final int MAX_SHIPS_PER_PLAYER = 40;
    
    /** Most chunk samples per axis when scanning a craft's footprint for viewers. */
    private static final int MAX_FOOTPRINT_SAMPLES = 8;
    
    /** Per player: craft id -> its synced record. */
    private static final Map<UUID, Map<UUID, Synced>> SYNCED = new HashMap<>();
    
    /** The dimension each player was in at the previous reconcile, for arrival detection. */
    private static final Map<UUID, ResourceKey<Level>> LAST_DIM = new HashMap<>();
    
    /** Last movement-send time (ms) per player, for the snapshot interpolation delta. */
    private static final Map<UUID, Long> LAST_MOVE_MS = new HashMap<>();
    
    private static Boolean accessorAvailable = null;
    private static boolean activeLogged = false;
    
    private IPShipThroughPortalSync() {
    }
    
    /**
     * Clears the per-session state.
     */
    static void reset() {
        SYNCED.clear();
        LAST_DIM.clear();
        LAST_MOVE_MS.clear();
    }
    
    public static void tick(MinecraftServer server, long tick) {
        if (!isAccessorAvailable()) {
            return;
        }
        if (tick % RESCAN_INTERVAL_TICKS == 0) {
            rescan(server);
        }
        sendMovement(server);
    }
    
    private static boolean isAccessorAvailable() {
        if (accessorAvailable == null) {
            accessorAvailable = IPSubLevelTrackingSystemAccessor.class.isAssignableFrom(SubLevelTrackingSystem.class);
            if (!accessorAvailable) {
                LOGGER.warn("[IPShipThroughPortal] DISABLED - the SubLevelTrackingSystem accessor mixin was not applied");
            }
        }
        return accessorAvailable;
    }
    
    private static IPSubLevelTrackingSystemAccessor accessor(SubLevelTrackingSystem trackingSystem) {
        return (IPSubLevelTrackingSystemAccessor) trackingSystem;
    }
    
    // ---- reconcile --------------------------------------------------------
    
    private static void rescan(MinecraftServer server) {
        // player -> craft they see through a portal, and craft -> the level it lives in
        Map<UUID, Map<UUID, ServerSubLevel>> visibleByPlayer = new HashMap<>();
        Map<UUID, ServerPlayer> players = new HashMap<>();
        Map<UUID, ServerLevel> shipLevels = new HashMap<>();
        
        for (ServerLevel level : server.getAllLevels()) {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                continue;
            }
            List<ServerSubLevel> subLevels = container.getAllSubLevels();
            if (subLevels.isEmpty()) {
                continue;
            }
            // The container's list is copied so collectViewers may run while Sable adds or removes
            // sub-levels without a concurrent-modification failure.
            for (ServerSubLevel sub : List.copyOf(subLevels)) {
                // ragdoll sub-levels are not synced through portals
                if (!sub.isRemoved() && !IPShipRagdollGuard.isRagdollSubLevel(sub)) {
                    collectViewers(level, sub, visibleByPlayer, players, shipLevels);
                }
            }
        }
        
        // Players who see nothing now but still hold records are included, so their craft get a
        // stop-tracking instead of lingering on the client.
        Set<UUID> playerIds = new HashSet<>(visibleByPlayer.keySet());
        playerIds.addAll(SYNCED.keySet());
        for (UUID playerId : playerIds) {
            ServerPlayer player = players.get(playerId);
            if (player == null) {
                player = server.getPlayerList().getPlayer(playerId);
            }
            // A player missing from both the scan and the player list has logged out; all three
            // per-player maps are purged together so none leaks an entry.
            if (player == null) {
                // logged out
                SYNCED.remove(playerId);
                LAST_DIM.remove(playerId);
                LAST_MOVE_MS.remove(playerId);
                continue;
            }
            reconcilePlayer(
                    server, player,
                    visibleByPlayer.getOrDefault(playerId, Map.of()),
                    shipLevels
            );
        }
    }
    
    private static void reconcilePlayer(
            MinecraftServer server,
            ServerPlayer player,
            Map<UUID, ServerSubLevel> visible,
            Map<UUID, ServerLevel> shipLevels
    ) {
        UUID playerId = player.getUUID();
        Map<UUID, Synced> playerSynced = SYNCED.computeIfAbsent(playerId, ignored -> new HashMap<>());
        
        // on a dimension change, the records of craft in the arrival dimension are
        // dropped; the ones that no longer exist also get a stop-tracking
        ResourceKey<Level> currentDim = player.level().dimension();
        // The dimension is recorded on every reconcile, so a change is seen only once and the
        // first reconcile of a player never counts as an arrival.
        ResourceKey<Level> previousDim = LAST_DIM.put(playerId, currentDim);
        if (previousDim != null && !previousDim.equals(currentDim)) {
            ServerLevel arrivalLevel = server.getLevel(currentDim);
            Map<UUID, ServerSubLevel> arrivalShips = arrivalLevel == null ? Map.of()
                    : indexFor(arrivalLevel, new HashMap<>());
            // After arriving in a craft's own dimension, Sable tracks that craft natively, so a
            // through-portal record for it would duplicate the sync. A craft that still exists
            // needs no stop-tracking, because Sable now owns it on the client.
            playerSynced.entrySet().removeIf(entry -> {
                Synced synced = entry.getValue();
                if (!synced.dim.equals(currentDim)) {
                    return false;
                }
                ServerSubLevel sub = arrivalShips.get(entry.getKey());
                if (sub == null || sub.isRemoved()) {
                    sendStopTracking(player, synced);
                }
                return true; // re-sync runs below if still visible
            });
        }
        
        // leavers first - the budget cap must never hide one
        List<UUID> gone = new ArrayList<>();
        for (UUID shipId : playerSynced.keySet()) {
            if (!visible.containsKey(shipId)) {
                gone.add(shipId);
            }
        }
        for (UUID shipId : gone) {
            Synced synced = playerSynced.remove(shipId);
            if (synced != null) {
                sendStopTracking(player, synced);
            }
        }
        
        // arrivals, and a top-up of the chunks loaded after the initial sync
        for (Map.Entry<UUID, ServerSubLevel> entry : visible.entrySet()) {
            Synced existing = playerSynced.get(entry.getKey());
            // A craft that is already synced does not count against the cap again; it only gets
            // the plot chunks that loaded after its full sync.
            if (existing != null) {
                ServerLevel shipLevel = shipLevels.get(entry.getKey());
                if (shipLevel != null) {
                    topUpChunks(player, shipLevel, entry.getValue(), existing);
                }
                continue;
            }
            // The cap stops new arrivals only. Because map order is arbitrary, which craft wait
            // for a later rescan is not deterministic.
            if (playerSynced.size() >= MAX_SHIPS_PER_PLAYER) {
                continue;
            }
            ServerLevel shipLevel = shipLevels.get(entry.getKey());
            if (shipLevel == null) {
                continue;
            }
            Synced synced = sendStartTracking(player, shipLevel, entry.getValue());
            if (synced != null) {
                playerSynced.put(entry.getKey(), synced);
            }
        }
        
        // Empty per-player maps are dropped, so SYNCED.isEmpty() can short-circuit sendMovement
        // and withPortalViewers.
        if (playerSynced.isEmpty()) {
            SYNCED.remove(playerId);
        }
    }
    
    /**
     * Collects the players of other dimensions who view any chunk of the craft's
     * footprint, plus the far-half viewers of a straddling craft.
     */
    private static void collectViewers(
            ServerLevel level,
            ServerSubLevel sub,
            Map<UUID, Map<UUID, ServerSubLevel>> visibleByPlayer,
            Map<UUID, ServerPlayer> players,
            Map<UUID, ServerLevel> shipLevels
    ) {
        AABB hull = IPSableBridge.worldAabb(sub);
        // Floor before the shift keeps negative coordinates in the right chunk. For example, -0.5
        // floors to -1, and -1 >> 4 is -1, while a plain cast would give 0.
        int minChunkX = (int) Math.floor(hull.minX) >> 4;
        int maxChunkX = (int) Math.floor(hull.maxX) >> 4;
        int minChunkZ = (int) Math.floor(hull.minZ) >> 4;
        int maxChunkZ = (int) Math.floor(hull.maxZ) >> 4;
        int chunksX = maxChunkX - minChunkX + 1;
        int chunksZ = maxChunkZ - minChunkZ + 1;
        // a wide craft is sampled at most MAX_FOOTPRINT_SAMPLES chunks per axis
        int strideX = Math.max(1, (chunksX + MAX_FOOTPRINT_SAMPLES - 1) / MAX_FOOTPRINT_SAMPLES);
        int strideZ = Math.max(1, (chunksZ + MAX_FOOTPRINT_SAMPLES - 1) / MAX_FOOTPRINT_SAMPLES);
        Map<UUID, ServerPlayer> viewers = new HashMap<>();
        for (int cx = minChunkX; cx <= maxChunkX; cx += strideX) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz += strideZ) {
                for (ServerPlayer player : ImmPtlChunkTracking.getPlayersViewingChunk(level.dimension(), cx, cz)
                        .toList()) {
                    // Viewers in the craft's own level are left out because Sable already syncs
                    // the craft to them directly.
                    if (player.level() != level) {
                        viewers.put(player.getUUID(), player);
                    }
                }
            }
        }
        // plus the far-half viewers of a craft straddling a portal
        IPStraddle.forEachFarHalfViewer(sub, farViewer -> {
            if (farViewer.level() != level) {
                viewers.put(farViewer.getUUID(), farViewer);
            }
        });
        // Every viewer records the craft's level in shipLevels. A craft with no viewers gets no
        // entry, which is fine because only visible craft are looked up.
        for (Map.Entry<UUID, ServerPlayer> viewer : viewers.entrySet()) {
            players.put(viewer.getKey(), viewer.getValue());
            visibleByPlayer
                    .computeIfAbsent(viewer.getKey(), ignored -> new HashMap<>())
                    .put(sub.getUniqueId(), sub);
            shipLevels.put(sub.getUniqueId(), level);
        }
    }
    
    // ---- tracking lifecycle -----------------------------------------------
    
    /**
     * Sends the full sync of a craft to a player viewing it from another dimension,
     * and returns the record (null if the craft could not be synced).
     */
    private static Synced sendStartTracking(ServerPlayer player, ServerLevel shipLevel, ServerSubLevel sub) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(shipLevel);
        if (container == null) {
            return null;
        }
        SubLevelTrackingSystem trackingSystem = container.trackingSystem();
        if (trackingSystem == null) {
            return null;
        }
        try {
            // The plot coordinate is read before sending, so the stop-tracking packet later
            // addresses the same id the client received.
            long plotCoordinate = IPSubLevelTrackingSystemAccessor.ip_getSubLevelLong(sub, container);
            // beginForceRedirect and endForceRedirect bracket the send in try/finally so a failing
            // sync cannot leave force-redirect switched on for unrelated packets.
            IPSablePortalSync.beginForceRedirect();
            try {
                // the full sync is sent redirected as packets of the craft's dimension
                PacketRedirection.withForceRedirect(shipLevel,
                        () -> accessor(trackingSystem).ip_sendFullSync(player, sub, null));
            }
            finally {
                IPSablePortalSync.endForceRedirect();
            }
            if (!activeLogged) {
                activeLogged = true;
                LOGGER.debug("[IPShipThroughPortal] active - syncing sable craft to players viewing {} through a portal",
                        shipLevel.dimension().location());
            }
            Synced synced = new Synced(shipLevel.dimension(), plotCoordinate);
            // the full sync covered the plot chunks loaded now
            try {
                for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
                    synced.sentChunks.add(holder.getPos().toLong());
                }
            }
            catch (Throwable ignored) {
            }
            LOGGER.debug("[IPShipThroughPortal] sent craft {} in {} to player {} (viewing from {}, {} plot chunk(s))",
                    sub.getUniqueId(), shipLevel.dimension().location(), player.getUUID(),
                    player.level().dimension().location(), synced.sentChunks.size());
            return synced;
        }
        catch (Throwable t) {
            LOGGER.warn("[IPShipThroughPortal] full sync failed for craft {}: {}",
                    sub.getUniqueId(), t.toString());
            return null;
        }
    }
    
    /**
     * Syncs a craft that just arrived in a level to its portal viewers at once,
     * without waiting for the next rescan.
     */
    public static void onShipArrived(ServerLevel level, ServerSubLevel sub) {
        if (!isAccessorAvailable()) {
            return;
        }
        Map<UUID, Map<UUID, ServerSubLevel>> visibleByPlayer = new HashMap<>();
        Map<UUID, ServerPlayer> players = new HashMap<>();
        Map<UUID, ServerLevel> shipLevels = new HashMap<>();
        collectViewers(level, sub, visibleByPlayer, players, shipLevels);
        for (ServerPlayer player : players.values()) {
            // A player whose craft are all skipped still gets an empty map here; the removeIf
            // after the loop clears it out.
            Map<UUID, Synced> playerSynced = SYNCED.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
            if (playerSynced.containsKey(sub.getUniqueId())) {
                continue;
            }
            // At the cap the player is skipped rather than the loop stopping, so other viewers
            // still get the craft.
            if (playerSynced.size() >= MAX_SHIPS_PER_PLAYER) {
                continue;
            }
            Synced synced = sendStartTracking(player, level, sub);
            if (synced != null) {
                playerSynced.put(sub.getUniqueId(), synced);
            }
        }
        SYNCED.values().removeIf(Map::isEmpty);
    }
    
    /**
     * Takes over a craft for a player who left the craft's dimension but still views it
     * through a portal, so it stays on their client without a new full sync.
     * Returns whether the craft is now synced through the portal.
     */
    public static boolean adoptFromSable(ServerPlayer player, ServerLevel shipLevel, ServerSubLevel sub) {
        if (!isAccessorAvailable() || sub.isRemoved()
                || IPShipRagdollGuard.isRagdollSubLevel(sub) || player.level() == shipLevel) {
            return false;
        }
        // only if the player actually views the craft through a portal
        Map<UUID, Map<UUID, ServerSubLevel>> visibleByPlayer = new HashMap<>();
        collectViewers(shipLevel, sub, visibleByPlayer, new HashMap<>(), new HashMap<>());
        if (!visibleByPlayer.containsKey(player.getUUID())) {
            return false;
        }
        Map<UUID, Synced> playerSynced = SYNCED.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        if (playerSynced.containsKey(sub.getUniqueId())) {
            return true;
        }
        if (playerSynced.size() >= MAX_SHIPS_PER_PLAYER) {
            return false;
        }
        ServerSubLevelContainer container = SubLevelContainer.getContainer(shipLevel);
        if (container == null) {
            return false;
        }
        // No packets are sent: the client already holds the craft from Sable's tracking, and only
        // the record moves over. The chunks loaded now count as sent.
        Synced synced = new Synced(shipLevel.dimension(),
                IPSubLevelTrackingSystemAccessor.ip_getSubLevelLong(sub, container));
        for (PlotChunkHolder holder : sub.getPlot().getLoadedChunks()) {
            synced.sentChunks.add(holder.getPos().toLong());
        }
        playerSynced.put(sub.getUniqueId(), synced);
        LOGGER.debug("[IPShipThroughPortal] ship {} stays on the client of {} after they left {}: synced through the portal",
                sub.getUniqueId(), player.getGameProfile().getName(), shipLevel.dimension().location());
        return true;
    }
    
    /**
     * Hands a craft synced through a portal over to Sable's own tracking: tops up the
     * missing chunks and drops the record. Returns whether the craft was already on the
     * client (then the caller must not full-sync it again).
     */
    public static boolean handOverToSable(ServerPlayer player, ServerLevel shipLevel, ServerSubLevel sub) {
        Map<UUID, Synced> playerSynced = SYNCED.get(player.getUUID());
        Synced synced = playerSynced == null ? null : playerSynced.get(sub.getUniqueId());
        // A record from another dimension describes a different redirected copy, so it cannot
        // stand in for Sable's own sync here.
        if (synced == null || !synced.dim.equals(shipLevel.dimension())) {
            return false;
        }
        // chunks loaded since the last top-up would otherwise never reach the client
        topUpChunks(player, shipLevel, sub, synced);
        playerSynced.remove(sub.getUniqueId());
        if (playerSynced.isEmpty()) {
            SYNCED.remove(player.getUUID());
        }
        LOGGER.debug("[IPShipThroughPortal] ship {} was already on the client of {} through a portal: Sable tracks it without a full sync",
                sub.getUniqueId(), player.getGameProfile().getName());
        return true;
    }
    
    /**
     * The players currently synced to a craft through a portal.
     */
    public static List<ServerPlayer> getPortalViewers(MinecraftServer server, UUID shipId) {
        List<ServerPlayer> viewers = new ArrayList<>();
        for (Map.Entry<UUID, Map<UUID, Synced>> entry : SYNCED.entrySet()) {
            if (entry.getValue().containsKey(shipId)) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    viewers.add(player);
                }
            }
        }
        return viewers;
    }

    /**
     * Resends the craft's current pose to its Sable tracking players, stamped with the
     * previous interpolation tick.
     */
    public static void resendLastPose(ServerLevel level, ServerSubLevel sub) {
        if (!isAccessorAvailable()) {
            return;
        }
        try {
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null || container.trackingSystem() == null || sub.getTrackingPlayers().isEmpty()) {
                return;
            }
            // One tick behind the current interpolation tick, so the resent pose lines up with the
            // snapshot the client already has instead of starting a new one.
            int tick = container.trackingSystem().getInterpolationTick() - 1;
            ClientboundSableSnapshotDualPacket.Entry entry = new ClientboundSableSnapshotDualPacket.Entry(
                    IPSubLevelTrackingSystemAccessor.ip_getSubLevelLong(sub, container),
                    new Pose3d(sub.logicalPose()),
                    toVector3f(sub.latestLinearVelocity),
                    toVector3f(sub.latestAngularVelocity)
            );
            // same snapshot packet for every tracker
            ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(
                    new ClientboundSableSnapshotDualPacket(tick, List.of(entry))
            );
            // direct send: only trackers in the ship's own level are addressed
            for (UUID id : sub.getTrackingPlayers()) {
                if (level.getPlayerByUUID(id) instanceof ServerPlayer player) {
                    player.connection.send(packet);
                }
            }
        }
        catch (Throwable t) {
            LOGGER.debug("[IPShipThroughPortal] could not resend the last pose of ship {}: {}",
                    sub.getUniqueId(), t.toString());
        }
    }
    
    /**
     * Stops the through-portal sync of a craft that left {@code dimension} for every
     * player who had it synced there.
     *
     * <p>Re-arrival is automatic - the next reconcile re-adds any player who sees the
     * craft again.
     */
    public static void onShipLeftDimension(MinecraftServer server, UUID shipId, ResourceKey<Level> dimension) {
        for (Map.Entry<UUID, Map<UUID, Synced>> entry : SYNCED.entrySet()) {
            Synced synced = entry.getValue().get(shipId);
            if (synced == null || !synced.dim.equals(dimension)) {
                continue;
            }
            entry.getValue().remove(shipId);
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            if (player != null) {
                sendStopTracking(player, synced);
            }
        }
        SYNCED.values().removeIf(Map::isEmpty);
    }
    
    /**
     * Adds to {@code players} the portal viewers of the craft owning chunk {@code pos}
     * who already received that chunk. Returns {@code players} itself when none is added.
     */
    public static List<ServerPlayer> withPortalViewers(
            ServerLevel level,
            ChunkPos pos,
            List<ServerPlayer> players
    ) {
        // This is a fast exit for the common case where nothing is synced through a portal. It
        // returns the caller's list untouched.
        if (SYNCED.isEmpty()) {
            return players;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(pos);
        SubLevel ship = plot == null ? null : plot.getSubLevel();
        if (ship == null) {
            return players;
        }
        UUID shipId = ship.getUniqueId();
        long chunkKey = pos.toLong();
        List<ServerPlayer> merged = null;
        for (Map.Entry<UUID, Map<UUID, Synced>> entry : SYNCED.entrySet()) {
            Synced synced = entry.getValue().get(shipId);
            // Only players who already received this chunk are added, so a block update never
            // reaches a client that lacks the chunk it changes.
            if (synced == null || !synced.dim.equals(level.dimension()) || !synced.sentChunks.contains(chunkKey)) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(entry.getKey());
            if (player != null && !players.contains(player)) {
                // The list is copied on the first addition only, so the caller's list, which may
                // be immutable, is never changed.
                if (merged == null) {
                    merged = new ArrayList<>(players);
                }
                merged.add(player);
            }
        }
        return merged != null ? merged : players;
    }
    
    /**
     * Same as the supplier form, for a ready packet.
     */
    public static void broadcastToOtherDimensions(
            ServerLevel level,
            double x, double y, double z,
            double distance,
            @Nullable Player except,
            Packet<?> packet
    ) {
        broadcastToOtherDimensions(level, x, y, z, distance, except, (Supplier<Packet<?>>) () -> packet);
    }
    
    /**
     * Sends a packet about an event at (x, y, z) to the players of other dimensions who
     * view that position through a portal. A plot-space position goes to the craft's
     * portal viewers who received that chunk. The packet is built at most once.
     */
    public static void broadcastToOtherDimensions(
            ServerLevel level,
            double x, double y, double z,
            double distance,
            @Nullable Player except,
            Supplier<Packet<?>> packetMaker
    ) {
        BlockPos pos = BlockPos.containing(x, y, z);
        ChunkPos chunkPos = new ChunkPos(pos);
        List<ServerPlayer> recipients;
        if (IPSableCompatHelper.isPlotSpacePosition(x, z)) {
            // Plot-space positions belong to craft plots, so portal chunk watchers of that
            // position are irrelevant. Only the craft's portal viewers count.
            recipients = withPortalViewers(level, chunkPos, List.of());
        }
        else {
            Object2ObjectOpenHashMap<ServerPlayer, ImmPtlChunkTracking.PlayerWatchRecord> records =
                    ImmPtlChunkTracking.getWatchRecordForChunk(level.dimension(), chunkPos.x, chunkPos.z);
            if (records == null) {
                return;
            }
            recipients = new ArrayList<>();
            for (ImmPtlChunkTracking.PlayerWatchRecord record : records.values()) {
                if (record.isLoadedToPlayer
                        && record.player.level() != level
                        && ImmPtlChunkTracking.isPlayerWatchingChunkWithinRadius(
                        record.player, level.dimension(), chunkPos.x, chunkPos.z, (int) distance + 16
                )) {
                    recipients.add(record.player);
                }
            }
        }
        Packet<?> packet = null;
        for (ServerPlayer player : recipients) {
            // The except player and players in the event's own level are skipped. The level check
            // repeats for the plot-space branch, whose list is unfiltered.
            if (player != except && player.level() != level) {
                // The packet is built lazily, so an event with no remote recipients costs no
                // packet construction.
                if (packet == null) {
                    packet = packetMaker.get();
                }
                sendRedirected(player, level.dimension(), packet);
            }
        }
    }
    
    /**
     * Sends a packet of {@code dimension} to a viewer: directly when the viewer is in
     * that dimension, redirected otherwise.
     */
    public static void sendToViewer(ServerPlayer player, ResourceKey<Level> dimension, Packet<?> packet) {
        if (player.level().dimension().equals(dimension)) {
            player.connection.send(packet);
        }
        else {
            sendRedirected(player, dimension, packet);
        }
    }
    
    /**
     * Sends the craft's loaded plot chunks that the viewer has not received yet,
     * tracked via {@link Synced#sentChunks}.
     */
    private static void topUpChunks(ServerPlayer player, ServerLevel shipLevel, ServerSubLevel sub, Synced synced) {
        try {
            ServerLevelPlot plot = sub.getPlot();
            Collection<PlotChunkHolder> loadedChunks = plot.getLoadedChunks();
            if (loadedChunks.isEmpty()) {
                return;
            }
            List<PlotChunkHolder> missing = new ArrayList<>();
            for (PlotChunkHolder holder : loadedChunks) {
                long chunkKey = holder.getPos().toLong();
                if (!synced.sentChunks.contains(chunkKey)) {
                    missing.add(holder);
                }
            }
            if (missing.isEmpty()) {
                return;
            }
            IPSablePortalSync.beginForceRedirect();
            try {
                // the whole batch is redirected as packets of the craft's dimension
                PacketRedirection.withForceRedirect(shipLevel, () -> {
                    for (PlotChunkHolder holder : missing) {
                        try {
                            SubLevelPlayerChunkSender.sendChunk(packet -> player.connection.send(packet),
                                    plot.getLightEngine(), holder.getChunk());
                            synced.sentChunks.add(holder.getPos().toLong());
                        }
                        catch (Throwable ignored) {
                        }
                    }
                });
            }
            finally {
                IPSablePortalSync.endForceRedirect();
            }
            LOGGER.debug("[IPShipThroughPortal] topped up {} late plot chunk(s) for craft {}", missing.size(), sub.getUniqueId());
        }
        catch (Throwable t) {
            LOGGER.warn("[IPShipThroughPortal] chunk top-up failed: {}", t.toString());
        }
    }
    
    private static void sendStopTracking(ServerPlayer player, Synced synced) {
        try {
            sendRedirected(player, synced.dim, new ClientboundCustomPayloadPacket(
                    new ClientboundStopTrackingSubLevelPacket(synced.plotCoordinate)
            ));
        }
        catch (Throwable t) {
            LOGGER.warn("[IPShipThroughPortal] stop-tracking failed: {}", t.toString());
        }
    }
    
    // ---- movement ----------------------------------------------------------
    
    private static void sendMovement(MinecraftServer server) {
        if (SYNCED.isEmpty()) {
            return;
        }
        long nowMs = System.currentTimeMillis();
        // indexes are built lazily, only for dims that actually host a viewed craft
        Map<ResourceKey<Level>, Map<UUID, ServerSubLevel>> indexCache = new HashMap<>();
        for (Map.Entry<UUID, Map<UUID, Synced>> playerEntry : SYNCED.entrySet()) {
            ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
            if (player == null) {
                continue;
            }
            Long lastMs = LAST_MOVE_MS.put(playerEntry.getKey(), nowMs);
            // The interpolation delta defaults to 50 ms (one tick) on a player's first send and is
            // clamped to 1..2000 ms. For example, a 5 s stall reports 2000.
            int msSinceLast = lastMs == null ? 50 : (int) Math.max(1, Math.min(2000, nowMs - lastMs));
            // one snapshot packet per ship dimension, addressed to the player
            Map<ResourceKey<Level>, List<ClientboundSableSnapshotDualPacket.Entry>> entriesByDim = new HashMap<>();
            for (Map.Entry<UUID, Synced> shipEntry : playerEntry.getValue().entrySet()) {
                Synced synced = shipEntry.getValue();
                ServerLevel shipLevel = server.getLevel(synced.dim);
                if (shipLevel == null) {
                    continue;
                }
                // The per-dimension index is shared across all players in this pass, so each
                // level's sub-levels are listed at most once per tick.
                ServerSubLevel sub = indexFor(shipLevel, indexCache).get(shipEntry.getKey());
                if (sub == null || sub.isRemoved()) {
                    continue;
                }
                // Entries are grouped by dimension because each snapshot packet is redirected as
                // packets of one dimension and carries that level's interpolation tick.
                entriesByDim.computeIfAbsent(synced.dim, ignored -> new ArrayList<>())
                        .add(new ClientboundSableSnapshotDualPacket.Entry(
                                synced.plotCoordinate,
                                sub.logicalPose(),
                                toVector3f(sub.latestLinearVelocity),
                                toVector3f(sub.latestAngularVelocity)
                        ));
            }
            for (var dimEntry : entriesByDim.entrySet()) {
                sendSnapshots(server, player, dimEntry.getKey(), msSinceLast, dimEntry.getValue());
            }
        }
    }
    
    private static void sendSnapshots(
            MinecraftServer server,
            ServerPlayer player,
            ResourceKey<Level> shipDim,
            int msSinceLast,
            List<ClientboundSableSnapshotDualPacket.Entry> entries
    ) {
        try {
            ServerLevel shipLevel = server.getLevel(shipDim);
            if (shipLevel == null) {
                return;
            }
            ServerSubLevelContainer container = SubLevelContainer.getContainer(shipLevel);
            if (container == null || container.trackingSystem() == null) {
                return;
            }
            int interpolationTick = container.trackingSystem().getInterpolationTick();
            // the info packet precedes the snapshot it describes
            sendRedirected(player, shipDim, new ClientboundCustomPayloadPacket(
                    new ClientboundSableSnapshotInfoDualPacket(msSinceLast, interpolationTick, false)
            ));
            sendRedirected(player, shipDim, new ClientboundCustomPayloadPacket(
                    new ClientboundSableSnapshotDualPacket(interpolationTick, entries)
            ));
        }
        catch (Throwable ignored) {
            // the next movement send refreshes
        }
    }
    
    /**
     * A level whose listing throws gets an empty index that stays cached for the pass, so its
     * craft are skipped until the next tick.
     */
    private static Map<UUID, ServerSubLevel> indexFor(
            ServerLevel level,
            Map<ResourceKey<Level>, Map<UUID, ServerSubLevel>> indexCache
    ) {
        return indexCache.computeIfAbsent(level.dimension(), ignored -> {
            Map<UUID, ServerSubLevel> index = new HashMap<>();
            try {
                ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
                if (container != null) {
                    for (ServerSubLevel sub : List.copyOf(container.getAllSubLevels())) {
                        index.put(sub.getUniqueId(), sub);
                    }
                }
            }
            catch (Throwable ignored2) {
            }
            return index;
        });
    }
    
    // ---- helpers ------------------------------------------------------------
    
    /**
     * Sends a packet to the player as a packet of {@code trackedDim}, with force-redirect
     * enabled.
     */
    private static void sendRedirected(ServerPlayer player, ResourceKey<Level> trackedDim, Packet<?> packet) {
        IPSablePortalSync.beginForceRedirect();
        try {
            // The cast is unchecked; callers pass only client-bound game packets.
            PacketRedirection.sendRedirectedMessage(player, trackedDim, (Packet<ClientGamePacketListener>) packet);
        }
        finally {
            IPSablePortalSync.endForceRedirect();
        }
    }
    
    private static Vector3f toVector3f(Vector3d vec) {
        return new Vector3f((float) vec.x, (float) vec.y, (float) vec.z);
    }
    
    /**
     * Record of a craft synced to a player through a portal:
     *
     * <ul>
     * <li>dim -> the craft's dimension, which its packets are redirected as
     * <li>plotCoordinate -> the craft's plot id in Sable's packets
     * <li>sentChunks -> the plot chunks already sent to the player
     * </ul>
     */
    private static final class Synced {
        final ResourceKey<Level> dim;
        final long plotCoordinate;
        /**
         * The set holds ChunkPos.toLong keys, which is how topUpChunks and withPortalViewers
         * compare chunks.
         */
        final Set<Long> sentChunks = new HashSet<>();

        Synced(ResourceKey<Level> dim, long plotCoordinate) {
            this.dim = dim;
            this.plotCoordinate = plotCoordinate;
        }
    }
}
