// Stand-in for Create's KineticBlockEntityRenderer: the mod is not served by any registry here; only the members this
// mod calls.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.AllBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public class KineticBlockEntityRenderer {
    /** A shaft along the axis: the state Create draws shaft models with. */
    public static BlockState shaft(Direction.Axis axis) {
        return AllBlocks.SHAFT.getDefaultState().setValue(BlockStateProperties.AXIS, axis);
    }
}
