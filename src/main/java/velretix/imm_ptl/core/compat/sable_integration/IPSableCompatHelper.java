package velretix.imm_ptl.core.compat.sable_integration;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;
import velretix.imm_ptl.core.compat.sable_straddle.IPSeatProxies;
import velretix.imm_ptl.core.mixin.common.chunk_sync.IPChunkMapAccessor;

/**
 * Helper methods for plot chunk (ship space) handling in Sable integration.
 */
public final class IPSableCompatHelper {
    
    // Plot chunks are located beyond 100000 chunks in the ship space
    // Using absoluteValue to check both positive and negative coordinates
    public static final int PLOT_SPACE_CHUNK_THRESHOLD = 100_000;
    /**
     * 100000 chunks times 16 gives 1,600,000 blocks, and as with chunks the bound is exclusive.
     */
    public static final double PLOT_SPACE_BLOCK_THRESHOLD = PLOT_SPACE_CHUNK_THRESHOLD * 16.0; // 100000 chunks * 16 blocks/chunk
    
    private IPSableCompatHelper() {
    }
    
    /**
     * Check if a chunk position is in plot space.
     * Plot space chunks are at |x| or |z| > 100000
     */
    public static boolean isPlotSpaceChunk(ChunkPos chunkPos) {
        return Math.abs(chunkPos.x) > PLOT_SPACE_CHUNK_THRESHOLD
            || Math.abs(chunkPos.z) > PLOT_SPACE_CHUNK_THRESHOLD;
    }
    
    /**
     * Check if a block position is in plot space.
     * Plot space blocks are at |x| or |z| > 100000 * 16
     */
    public static boolean isPlotSpacePosition(double x, double z) {
        return Math.abs(x) > PLOT_SPACE_BLOCK_THRESHOLD
            || Math.abs(z) > PLOT_SPACE_BLOCK_THRESHOLD;
    }
    
    /**
     * check if an entity rides a vehicle on a ship (a vehicle in plot space or a seat proxy)
     */
    public static boolean isRidingOnShip(Entity entity) {
        var vehicle = entity.getVehicle();
        if (vehicle == null) {
            return false;
        }
        
        // Check the vehicle's position
        if (isPlotSpacePosition(vehicle.getX(), vehicle.getZ())) {
            return true;
        }
        
        // Check the seat proxy mapping
        if (IPSeatProxies.isProxy(vehicle)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * The players that should receive a sync for the given chunk: the players IP's
     * chunk tracking reports, merged with the players vanilla's chunk map tracks the
     * chunk for.
     * <p>
     * Boundary-only callers get IP's result only, without the vanilla merge.
     */
    public static java.util.List<ServerPlayer> getPlayersMerged(
        ChunkMap chunkMap, ServerLevel level, ChunkPos pos, boolean boundaryOnly
    ) {
        final java.util.List<ServerPlayer> ipPlayers = ImmPtlChunkTracking.getPlayersViewingChunk(
            level.dimension(), pos.x, pos.z, boundaryOnly
        );
        if (boundaryOnly) {
            // Boundary-only callers may receive IP's own list back directly, not a copy.
            return ipPlayers; // no vanilla fallback
        }
        //Append lazily and skip players IP already returned (a copy is only made
        //when a vanilla-only player is found).
        java.util.ArrayList<ServerPlayer> merged = null;
        final IPChunkMapAccessor accessor = (IPChunkMapAccessor) chunkMap;
        // This is a linear scan of every player, with a contains check on the list for each one,
        // so it costs O(players × ipPlayers).
        for (final ServerPlayer player : accessor.ip_getPlayerMap().getAllPlayers()) {
            if (accessor.ip_isChunkTracked(player, pos.x, pos.z)
                && !ipPlayers.contains(player)) {
                if (merged == null) {
                    merged = new java.util.ArrayList<>(ipPlayers);
                }
                merged.add(player);
            }
        }
        // Returns IP's list itself when no player tracked only by vanilla was found, so callers
        // must not modify the result.
        return merged != null ? merged : ipPlayers;
    }
    
    /**
     * Whether a packet is a custom payload of sable or its companion mods, matched by
     * the payload namespace. Always false while a forced redirect is active.
     */
    public static boolean isDimensionAgnosticPacket(final net.minecraft.network.protocol.Packet<?> packet) {
        if (IPSablePortalSync.isForceRedirect()) {
            // A forced redirect means the packet has already been routed to a dimension, so it is
            // handled as an ordinary packet.
            return false; // already redirected; apply directly
        }
        if (!(packet instanceof final ClientboundCustomPayloadPacket custom)) {
            return false;
        }
        // Any failure while reading the payload type makes the packet count as not
        // dimension-agnostic.
        try {
            //namespace match only
            final String namespace = custom.payload().type().id().getNamespace();
            return namespace.equals("sable")
                || namespace.equals("veil")
                || namespace.startsWith("sable_")
                || namespace.equals("ragdoll_reactions");
        }
        catch (final Throwable t) {
            return false;
        }
    }
}
