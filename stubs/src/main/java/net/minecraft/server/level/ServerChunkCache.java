// Stand-in for Minecraft's ServerChunkCache: the game is the host and is not rebuilt here; the level's chunks, its chunk
// map, and the chunk tickets added to it.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    public final ChunkMap chunkMap;
    /** Region tickets: the chunk and its radius, by ticket kind and chunk. */
    private final Map<TicketType<?>, Map<ChunkPos, Integer>> tickets = new HashMap<>();

    public ServerChunkCache(ServerLevel level, int viewDistance) {
        this.level = level;
        this.chunkMap = new ChunkMap(viewDistance);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return level.getChunk(x, z, status, load);
    }

    /** Keeps the chunks within the radius of the centre loaded while the ticket is held; loads the centre now. */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) {
        tickets.computeIfAbsent(type, t -> new HashMap<>()).put(pos, radius);
        // Only the centre loads, and at once; the game loads the whole radius later.
        level.getChunk(pos.x, pos.z);
    }
}
