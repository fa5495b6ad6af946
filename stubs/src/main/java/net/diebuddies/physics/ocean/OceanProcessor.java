// Stand-in for Physics Mod's OceanProcessor: the mod is not served by any registry here; the loaded ocean sections and
// the columns queued for a surface build. It has no thread of its own: a queued event runs at once.
package net.diebuddies.physics.ocean;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

public class OceanProcessor {
    public final Long2ObjectOpenHashMap<OceanChunk> loadedChunks = new Long2ObjectOpenHashMap<>();
    private final LongSet processChunkColumns = new LongOpenHashSet();

    public void queueEvent(Runnable event) {
        event.run();
    }

    public OceanChunk getChunk(int x, int y, int z) {
        return loadedChunks.get(Index.chunk(x, y, z));
    }
}
