// Stand-in for Minecraft's LevelTicks: the game is the host and is not rebuilt here; the scheduled ticks of a level, kept to be read back.
package net.minecraft.world.ticks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

public class LevelTicks<T> {
    private final Map<BlockPos, T> scheduled = new HashMap<>();

    public void schedule(BlockPos pos, T type) {
        // Keeps one scheduled type per position.
        scheduled.put(pos.immutable(), type);
    }

    public boolean hasScheduledTick(BlockPos pos, T type) {
        return type.equals(scheduled.get(pos));
    }
}
