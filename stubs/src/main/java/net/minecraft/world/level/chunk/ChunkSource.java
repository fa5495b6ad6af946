// Stand-in for Minecraft's ChunkSource: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.jetbrains.annotations.Nullable;

public abstract class ChunkSource {
    public abstract @Nullable ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load);

    public @Nullable LevelChunk getChunk(int x, int z, boolean load) {
        return (LevelChunk) getChunk(x, z, ChunkStatus.FULL, load);
    }

    public boolean hasChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL, false) != null;
    }
}
