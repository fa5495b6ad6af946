package velretix.imm_ptl.core.chunk_loading;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Function;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.multiplayer.ClientChunkCache;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * The chunk source of a client level (put in place of the game's by {@code MixinClientLevel_ChunkMap}): the chunks by
 * position in one map under a read-write lock, since portals let the client hold chunks far from the player, and a
 * signal when a chunk is loaded or unloaded.
 */
public class ImmPtlClientChunkMap extends ClientChunkCache {
    /** Emitted on the client thread after a chunk came in. */
    public static final ChunkSignal clientChunkLoadSignal = new ChunkSignal();
    /** Emitted on the client thread after a chunk went away. */
    public static final ChunkSignal clientChunkUnloadSignal = new ChunkSignal();
    
    /**
     * Read only under the read lock and changed only under the write lock.
     */
    private final Long2ObjectMap<LevelChunk> chunkMap = new Long2ObjectOpenHashMap<>();
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    
    public ImmPtlClientChunkMap(ClientLevel level, int viewDistance) {
        super(level, viewDistance);
    }
    
    /** An absent chunk is answered by the game's cache, which holds none here: its empty chunk when asked to load, else null. */
    @Override
    public @Nullable LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The lock is held only for the lookup; the fallback runs outside it.
        LevelChunk chunk = readChunkMap(map -> map.get(ChunkPos.asLong(x, z)));
        return chunk != null ? chunk : super.getChunk(x, z, status, load);
    }
    
    /**
     * As the game's: the chunk there, or a new one, is filled from the server's chunk data, then the level loads it and
     * NeoForge's chunk load event is posted.
     */
    @Override
    public @Nullable LevelChunk replaceWithPacketData(
        int x, int z, FriendlyByteBuf buf, CompoundTag heightmaps,
        Consumer<ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities
    ) {
        LevelChunk chunk = readChunkMap(map -> map.get(ChunkPos.asLong(x, z)));
        if (chunk == null) {
            // A new chunk is filled before it goes into the map, so readers never find it half
            // filled.
            chunk = new LevelChunk(getLevel(), new ChunkPos(x, z));
            chunk.replaceWithPacketData(buf, heightmaps, blockEntities);
            lock.writeLock().lock();
            try {
                chunkMap.put(ChunkPos.asLong(x, z), chunk);
            }
            finally {
                lock.writeLock().unlock();
            }
        }
        else {
            chunk.replaceWithPacketData(buf, heightmaps, blockEntities);
        }
        // The level loads the chunk before the event and the signal, so listeners see a chunk the
        // level already knows.
        getLevel().onChunkLoaded(new ChunkPos(x, z));
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(chunk, false));
        clientChunkLoadSignal.emit(chunk);
        return chunk;
    }
    
    /** As the game's: NeoForge's chunk unload event, then the chunk is dropped and the level unloads it. */
    @Override
    public void drop(ChunkPos pos) {
        LevelChunk chunk = readChunkMap(map -> map.get(pos.toLong()));
        if (chunk == null) {
            return;
        }
        // Posted while the chunk is still in the map, so unload listeners can still look it up.
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk));
        lock.writeLock().lock();
        try {
            chunkMap.remove(pos.toLong());
        }
        finally {
            lock.writeLock().unlock();
        }
        // The signal comes last, after the chunk is gone from both the map and the level.
        getLevel().unload(chunk);
        clientChunkUnloadSignal.emit(chunk);
    }
    
    /** As the game's: the biomes of the chunk there, if any, are replaced from the server's data. */
    @Override
    public void replaceBiomes(int x, int z, FriendlyByteBuf buf) {
        LevelChunk chunk = readChunkMap(map -> map.get(ChunkPos.asLong(x, z)));
        if (chunk == null) {
            return;
        }
        chunk.replaceBiomes(buf);
    }
    
    @Override
    public int getLoadedChunksCount() {
        return readChunkMap(Long2ObjectMap::size);
    }
    
    /** Runs the reader on the chunk map under the read lock; the reader must not keep the map. */
    public <T> T readChunkMap(Function<Long2ObjectMap<LevelChunk>, T> reader) {
        lock.readLock().lock();
        try {
            return reader.apply(chunkMap);
        }
        finally {
            lock.readLock().unlock();
        }
    }
    
    /** Listeners of one kind of chunk change, called in the order they connected. */
    public static final class ChunkSignal {
        /**
         * Copy on write: listeners may connect during an emit or from another thread; an emit runs
         * over a snapshot, so a listener connected during it is called from the next emit on.
         */
        private final List<Consumer<LevelChunk>> listeners = new CopyOnWriteArrayList<>();
        
        public void connect(Consumer<LevelChunk> listener) {
            listeners.add(listener);
        }
        
        public void emit(LevelChunk chunk) {
            for (Consumer<LevelChunk> listener : listeners) {
                listener.accept(chunk);
            }
        }
    }
}
