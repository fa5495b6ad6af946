// Stand-in for Minecraft's EmptyLevelChunk: the game is the host and is not rebuilt here; the chunk a client level
// hands out where it has none: it reads as air (the game's void air) and keeps no block set in it.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Reads as plain air here; the game's gives void air.
 */
public class EmptyLevelChunk extends LevelChunk {
    public EmptyLevelChunk(Level level, ChunkPos pos) {
        super(level, pos);
    }

    @Override
    public @Nullable BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        return null;
    }
}
