// Stand-in for Minecraft's BlockDestructionProgress: the game is the host and is not rebuilt here; how far a breaker
// has broken a block.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;

public class BlockDestructionProgress implements Comparable<BlockDestructionProgress> {
    private final int id;
    private final BlockPos pos;
    /**
     * There is no setter here, so progress stays 0.
     */
    private int progress;

    public BlockDestructionProgress(int id, BlockPos pos) {
        this.id = id;
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public int compareTo(BlockDestructionProgress other) {
        return progress != other.progress ? Integer.compare(progress, other.progress) : Integer.compare(id, other.id);
    }
}
