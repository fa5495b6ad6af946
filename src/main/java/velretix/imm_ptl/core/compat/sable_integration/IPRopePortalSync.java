package velretix.imm_ptl.core.compat.sable_integration;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import foundry.veil.api.network.VeilPacketManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import velretix.imm_ptl.core.chunk_loading.ImmPtlChunkTracking;

/**
 * Extends the receivers of rope packets to players who see the position
 * through portals from another dimension.
 */
public final class IPRopePortalSync {

    private IPRopePortalSync() {
    }

    /**
     * Adds to {@code base} the players in other dimensions that view the
     * position through portals.
     */
    public static List<ServerPlayer> withPortalViewers(
        ServerLevel level, BlockPos pos, List<ServerPlayer> base
    ) {
        List<ServerPlayer> viewers;
        // In plot space the position belongs to a ship, whose viewers are tracked by ship, not by
        // chunk.
        if (IPSableCompatHelper.isPlotSpacePosition(pos.getX(), pos.getZ())) {
            // Plot space: the portal viewers of the ship containing the position.
            SubLevel ship = Sable.HELPER.getContaining(level, pos);
            // A plot position outside any ship has no extra viewers.
            if (ship == null) return base;
            viewers = IPShipThroughPortalSync.getPortalViewers(level.getServer(), ship.getUniqueId());
        }
        else {
            // World space: the players tracking the chunk.
            viewers = ImmPtlChunkTracking.getPlayersViewingChunk(
                level.dimension(), pos.getX() >> 4, pos.getZ() >> 4).toList();
        }
        List<ServerPlayer> result = null;
        for (ServerPlayer viewer : viewers) {
            // Only players in other dimensions that are not included yet.
            if (viewer.level() == level || base.contains(viewer)) continue;
            // The copy is made on the first addition, so base is returned unchanged when nothing
            // is added.
            if (result == null) result = new ArrayList<>(base);
            result.add(viewer);
        }
        return result == null ? base : result;
    }

    public static VeilPacketManager.PacketSink sinkFor(ServerPlayer player, ServerLevel level) {
            // Sends with the source dimension so the viewer applies the packet to that level.
            return packet -> IPShipThroughPortalSync.sendToViewer(player, level.dimension(), packet);
    }

    public static VeilPacketManager.PacketSink sinkFor(List<ServerPlayer> players, ServerLevel level) {
            return packet -> {
                for (ServerPlayer player : players) {
                    IPShipThroughPortalSync.sendToViewer(player, level.dimension(), packet);
                }
            };
        }
}
