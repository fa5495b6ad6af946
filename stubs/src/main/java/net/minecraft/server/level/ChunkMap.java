// Stand-in for Minecraft's ChunkMap: the game is the host and is not rebuilt here; the players it
// tracks chunks for, and an entity tracker per tracked entity with the connections that see it.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;

public class ChunkMap {
    private final Int2ObjectMap<TrackedEntity> entityMap = new Int2ObjectOpenHashMap<>();
    private final PlayerMap playerMap = new PlayerMap();
    private final int viewDistance;

    public ChunkMap(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    /** Whether the chunk is within the view distance of the tracked player. */
    private boolean isChunkTracked(ServerPlayer player, int chunkX, int chunkZ) {
        // No player is ever added to this stub's player map, so this is always false.
        if (!playerMap.getAllPlayers().contains(player)) {
            return false;
        }
        int px = (int) Math.floor(player.getX()) >> 4;
        int pz = (int) Math.floor(player.getZ()) >> 4;
        return Math.max(Math.abs(px - chunkX), Math.abs(pz - chunkZ)) <= viewDistance;
    }

    public TrackedEntity track(Entity entity) {
        return entityMap.computeIfAbsent(entity.getId(), id -> new TrackedEntity(entity));
    }

    public class TrackedEntity {
        private final Entity entity;
        private final Set<ServerPlayerConnection> seenBy = new HashSet<>();

        TrackedEntity(Entity entity) {
            this.entity = entity;
        }

        /** Tells every connection that sees the entity that it is gone; nothing is sent here. */
        public void broadcastRemoved() {
        }
    }
}
