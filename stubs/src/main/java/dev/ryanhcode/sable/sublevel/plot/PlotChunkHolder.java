// Stand-in for Sable's PlotChunkHolder (a plot's hold on one of its chunks): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class PlotChunkHolder {
    private final ChunkPos pos;
    private final LevelChunk chunk;

    private PlotChunkHolder(ChunkPos pos, LevelChunk chunk) {
        this.pos = pos;
        this.chunk = chunk;
    }

    public static PlotChunkHolder create(Level level, ChunkPos pos, LevelPlot.LightEngine lightEngine, LevelChunk chunk) {
        return new PlotChunkHolder(pos, chunk);
    }

    /** The global chunk position. */
    public ChunkPos getPos() {
        return pos;
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
