package velretix.imm_ptl.core.chunk_loading;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.IPMcHelper;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Which players see which chunks: the chunks within the view distance around each player, and, through each
 * teleportable portal within that distance, the chunks around the portal's destination, with the radius left after
 * the way to the portal. Worked out again for the running server once per server tick, when first asked.
 */
public final class ImmPtlChunkTracking {
    private ImmPtlChunkTracking() {
    }
    
    /** A player seeing a chunk. */
    public static final class PlayerWatchRecord {
        public final ServerPlayer player;
        public final ResourceKey<Level> dimension;
        public final int chunkX;
        public final int chunkZ;
        /** In chunks (the larger of the x and z distances) from the centre the player sees it from. */
        public int distanceToSource;
        /** Whether the chunk is at the outer edge of what the player sees. */
        public boolean isBoundary;
        /**
         * A chunk counts as loaded to the player once it is watched: nothing in the mod sends the terrain of other
         * dimensions, so there is no later moment to wait for; only the portal renderer, which it does not hold,
         * would need that.
         */
        public boolean isLoadedToPlayer = true;
        
        PlayerWatchRecord(ServerPlayer player, ResourceKey<Level> dimension, int chunkX, int chunkZ, int distanceToSource, boolean isBoundary) {
            this.player = player;
            this.dimension = dimension;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.distanceToSource = distanceToSource;
            this.isBoundary = isBoundary;
        }
    }
    
    private static @Nullable MinecraftServer cachedServer;
    /**
     * -1 is no tick count, so the first query always rebuilds.
     */
    private static int cachedTick = -1;
    private static final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<Object2ObjectOpenHashMap<ServerPlayer, PlayerWatchRecord>>> RECORDS = new HashMap<>();
    
    /** The players that see the chunk. */
    public static Stream<ServerPlayer> getPlayersViewingChunk(ResourceKey<Level> dimension, int x, int z) {
        var records = getWatchRecordForChunk(dimension, x, z);
        return records == null ? Stream.empty() : records.values().stream().map(r -> r.player);
    }
    
    /** The players that see the chunk; with {@code boundaryOnly}, only those for whom it is at the edge of their view. */
    public static List<ServerPlayer> getPlayersViewingChunk(ResourceKey<Level> dimension, int x, int z, boolean boundaryOnly) {
        var records = getWatchRecordForChunk(dimension, x, z);
        List<ServerPlayer> players = new ArrayList<>();
        if (records != null) {
            for (PlayerWatchRecord record : records.values()) {
                if (!boundaryOnly || record.isBoundary) {
                    players.add(record.player);
                }
            }
        }
        return players;
    }
    
    /** The players that see the chunk with their records, or null when none does. */
    public static synchronized @Nullable Object2ObjectOpenHashMap<ServerPlayer, PlayerWatchRecord> getWatchRecordForChunk(
        ResourceKey<Level> dimension, int x, int z
    ) {
        // Under this method's lock, since update clears and refills RECORDS; every public query
        // goes through here.
        update();
        var byChunk = RECORDS.get(dimension);
        return byChunk == null ? null : byChunk.get(ChunkPos.asLong(x, z));
    }
    
    /** Whether the player sees the chunk from at most {@code radius} chunks away. */
    public static boolean isPlayerWatchingChunkWithinRadius(ServerPlayer player, ResourceKey<Level> dimension, int x, int z, int radius) {
        var records = getWatchRecordForChunk(dimension, x, z);
        PlayerWatchRecord record = records == null ? null : records.get(player);
        return record != null && record.distanceToSource <= radius;
    }
    
    private static void update() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // No running server: records are dropped so no players are held from a stopped server.
        if (server == null) {
            RECORDS.clear();
            cachedServer = null;
            return;
        }
        // At most one rebuild per server tick; the server is compared too, so a new server
        // rebuilds even at the same tick count.
        if (server == cachedServer && server.getTickCount() == cachedTick) {
            return;
        }
        cachedServer = server;
        cachedTick = server.getTickCount();
        RECORDS.clear();
        int viewDistance = server.getPlayerList().getViewDistance();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ServerLevel level = player.serverLevel();
            watchAround(player, level.dimension(), player.position(), viewDistance);
            // Chunks to blocks: a view distance of 10 gives 160 blocks.
            double range = viewDistance * 16;
            for (Portal portal : IPMcHelper.getNearbyPortalList(level, player.position(), range, p -> p.isTeleportable() && p.getDestDim() != null)) {
                // Rounded up, so a portal 17 blocks away costs 2 chunks; with view distance 10 the
                // player sees radius 8 around its destination.
                int chunksToPortal = (int) Math.ceil(portal.getDistanceToNearestPointInPortal(player.position()) / 16);
                int radius = viewDistance - chunksToPortal;
                // A portal at the edge of the view leaves no radius; a destination dimension the
                // server has no level for is skipped.
                if (radius > 0 && server.getLevel(portal.getDestDim()) != null) {
                    watchAround(player, portal.getDestDim(), portal.getDestPos(), radius);
                }
            }
        }
    }
    
    private static void watchAround(ServerPlayer player, ResourceKey<Level> dimension, Vec3 centre, int radius) {
        // Floor before the shift, so x = -0.5 lands in chunk -1; a plain int cast would give 0 and
        // chunk 0.
        int cx = ((int) Math.floor(centre.x)) >> 4;
        int cz = ((int) Math.floor(centre.z)) >> 4;
        var byChunk = RECORDS.computeIfAbsent(dimension, d -> new Long2ObjectOpenHashMap<>());
        // A square of (2r + 1)² chunks: radius 8 is 289 chunks.
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int z = cz - radius; z <= cz + radius; z++) {
                // Chebyshev distance, the larger axis distance, so the square's edge is at
                // distance radius.
                int distance = Math.max(Math.abs(x - cx), Math.abs(z - cz));
                var records = byChunk.computeIfAbsent(ChunkPos.asLong(x, z), k -> new Object2ObjectOpenHashMap<>());
                PlayerWatchRecord existing = records.get(player);
                if (existing == null) {
                    records.put(player, new PlayerWatchRecord(player, dimension, x, z, distance, distance == radius));
                }
                else if (distance < existing.distanceToSource) {
                    existing.distanceToSource = distance;
                    existing.isBoundary = distance == radius;
                }
            }
        }
    }
}
