// Stand-in for Minecraft's LevelChunkSection: the game is the host and is not rebuilt here; the block states of one
// 16-block-high section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
    }

    public boolean hasOnlyAir() {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!states.get(x, y, z).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }
}
