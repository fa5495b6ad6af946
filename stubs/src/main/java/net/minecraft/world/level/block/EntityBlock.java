// Stand-in for Minecraft's EntityBlock: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public interface EntityBlock {
    /** The block entity for a state of this block placed at pos, or null when the state has none. */
    BlockEntity newBlockEntity(BlockPos pos, BlockState state);
}
