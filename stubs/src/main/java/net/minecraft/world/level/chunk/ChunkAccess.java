// Stand-in for Minecraft's ChunkAccess: the game is the host and is not rebuilt here; a column of block states.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    private final Map<BlockPos, BlockState> states = new HashMap<>();

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    /** The blocks set that are not air, by position (read by LevelChunk for its sections and heights). */
    Map<BlockPos, BlockState> nonAirStates() {
        return states;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** @return the state that was there before */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState previous = getBlockState(pos);
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos.immutable(), state);
        }
        return previous;
    }

    /** The section at the index (0 the lowest), holding this chunk's block states in it. */
    public LevelChunkSection getSection(int index) {
        // A fresh copy on each call, so setting states in it leaves this chunk unchanged, unlike
        // the game's.
        LevelChunkSection section = new LevelChunkSection(new PalettedContainer<>(Blocks.AIR.defaultBlockState()));
        int sectionY = index + (getMinBuildHeight() >> 4);
        for (Map.Entry<BlockPos, BlockState> entry : states.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getY() >> 4 == sectionY) {
                section.getStates().set(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, entry.getValue());
            }
        }
        return section;
    }
}
