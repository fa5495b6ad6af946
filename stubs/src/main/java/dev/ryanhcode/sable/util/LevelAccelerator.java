// Stand-in for Sable's LevelAccelerator (cached block reads of a level): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelAccelerator {
    private final Level level;

    public LevelAccelerator(Level level) {
        this.level = level;
    }

    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }
}
