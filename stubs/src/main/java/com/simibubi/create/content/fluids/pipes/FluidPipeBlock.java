// Stand-in for Create's FluidPipeBlock: the mod is not served by any registry here; only the members this mod names as
// mixin targets. A pipe block; it connects to other pipes.
package com.simibubi.create.content.fluids.pipes;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class FluidPipeBlock extends Block {
    public FluidPipeBlock(Properties properties) {
        super(properties);
    }

    public static boolean isPipe(BlockState state) {
        return state.getBlock() instanceof FluidPipeBlock;
    }

    public static boolean canConnectTo(BlockAndTintGetter world, BlockPos neighbourPos, BlockState neighbour, Direction direction) {
        // Only other pipes connect in this stub; Create also connects to fluid handlers.
        return neighbour.getBlock() instanceof FluidPipeBlock;
    }
}
