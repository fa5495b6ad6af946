// Stand-in for Minecraft's ClientChunkCache: the game is the host and is not rebuilt here. It really holds the chunks
// the server sent, by position; a chunk that is not there is null, or the level's empty chunk when asked to load.
package net.minecraft.client.multiplayer;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.EmptyLevelChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

public class ClientChunkCache extends net.minecraft.world.level.chunk.ChunkSource {
    private final LevelChunk emptyChunk;
    final ClientLevel level;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();

    /**
     * The view distance is ignored; unlike the game's cache, chunks at any distance are kept.
     */
    public ClientChunkCache(ClientLevel level, int viewDistance) {
        this.level = level;
        this.emptyChunk = new EmptyLevelChunk(level, new ChunkPos(0, 0));
    }

    @Override
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        return chunk != null ? chunk : load ? emptyChunk : null;
    }

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) != null;
    }

    /**
     * Fills the chunk at (x, z) from the server's chunk data: the one there, or a new one; then the level loads it and
     * NeoForge's chunk load event is posted.
     */
    public @Nullable LevelChunk replaceWithPacketData(int x, int z, FriendlyByteBuf buf, CompoundTag heightmaps,
        Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        // Always returns a chunk here; the game returns null outside its view range.
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk == null) {
            chunk = new LevelChunk(level, new ChunkPos(x, z));
            chunks.put(ChunkPos.asLong(x, z), chunk);
        }
        chunk.replaceWithPacketData(buf, heightmaps, blockEntities);
        level.onChunkLoaded(new ChunkPos(x, z));
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        return chunk;
    }

    /** Drops the chunk there, after NeoForge's chunk unload event; the level unloads it. */
    public void drop(ChunkPos pos) {
        LevelChunk chunk = chunks.get(pos.toLong());
        if (chunk != null) {
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
            chunks.remove(pos.toLong());
            level.unload(chunk);
        }
    }

    /** Replaces the biomes of the chunk there, if this cache holds one, from the server's data. */
    public void replaceBiomes(int x, int z, FriendlyByteBuf buf) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        if (chunk != null) {
            chunk.replaceBiomes(buf);
        }
    }

    public int getLoadedChunksCount() {
        return chunks.size();
    }

    public ClientLevel getLevel() {
        return level;
    }
}
