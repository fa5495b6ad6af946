// Stand-in for Minecraft's ClientChunkCache: the game is the host and is not rebuilt here. It really holds the chunks
// the server sent, by position; a chunk that is not there reads as absent (the game hands out an empty chunk).
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    final ClientLevel level;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private int viewDistance;

    public ClientChunkCache(ClientLevel level, int viewDistance) {
        this.level = level;
        this.viewDistance = viewDistance;
    }

    @Override
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    /** Takes the chunk the server sent at (x, z), replacing any there. */
    public @Nullable LevelChunk replaceWithPacketData(int x, int z) {
        LevelChunk chunk = new LevelChunk(level, new ChunkPos(x, z));
        chunks.put(ChunkPos.asLong(x, z), chunk);
        return chunk;
    }

    public void drop(ChunkPos pos) {
        chunks.remove(pos.toLong());
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    public void updateViewRadius(int viewDistance) {
        this.viewDistance = viewDistance;
    }

    public ClientLevel getLevel() {
        return level;
    }
}
