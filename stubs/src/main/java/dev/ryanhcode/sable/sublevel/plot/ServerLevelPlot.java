// Stand-in for Sable's ServerLevelPlot: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerLevelPlot extends LevelPlot {
    public ServerLevelPlot(ServerLevel level, ChunkPos plotPos, int logSize) {
        super(level, plotPos, logSize);
    }

    /** Whether the block column lies in this plot. */
    public boolean contains(int blockX, int blockZ) {
        ChunkPos min = getChunkMin(), max = getChunkMax();
        int chunkX = blockX >> 4, chunkZ = blockZ >> 4;
        return chunkX >= min.x && chunkX <= max.x && chunkZ >= min.z && chunkZ <= max.z;
    }
}
