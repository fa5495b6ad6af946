// Stand-in for Create's FluidPropagator: the mod is not served by any registry here; only the members this mod calls
// or names as mixin targets. Finds pipes and their open faces, walks changed pipe lines.
package com.simibubi.create.content.fluids;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

public class FluidPropagator {
    /** Create's config value for how many pipes a pump reaches. */
    public static int pumpRange = 16;

    /**
     * The axis of a pump, or of a pipe open at both ends of one axis and nowhere else. The pipe stand-in keeps no open
     * faces in its state, so only a pump has an axis here.
     */
    public static Direction.Axis getStraightPipeAxis(BlockState state) {
        return com.simibubi.create.content.fluids.pump.PumpBlock.isPump(state)
            ? state.getValue(com.simibubi.create.content.fluids.pump.PumpBlock.FACING).getAxis() : null;
    }

    public static FluidTransportBehaviour getPipe(BlockGetter reader, BlockPos pos) {
        return BlockEntityBehaviour.get(reader, pos, FluidTransportBehaviour.TYPE);
    }

    public static List<Direction> getPipeConnections(BlockState state, FluidTransportBehaviour pipe) {
        List<Direction> list = new ArrayList<>();
        for (Direction d : Direction.values()) {
            if (pipe.canHaveFlowToward(state, d)) {
                list.add(d);
            }
        }
        return list;
    }

    public static int getPumpRange() {
        return pumpRange;
    }

    /** A pipe face opening onto a block fluid can leave into: air or a replaceable block, no pipe. */
    public static boolean isOpenEnd(BlockGetter reader, BlockPos pos, Direction side) {
        BlockPos next = pos.relative(side);
        return getPipe(reader, next) == null && reader.getBlockEntity(next) == null && reader.getBlockState(next).canBeReplaced();
    }

    /** Walks the pipe line from a changed pipe; each reached pipe's faces look for their sources again. */
    public static void propagateChangedPipe(LevelAccessor world, BlockPos pipePos, BlockState pipeState) {
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> frontier = new ArrayDeque<>(List.of(pipePos));
        while (!frontier.isEmpty()) {
            BlockPos pos = frontier.poll();
            FluidTransportBehaviour pipe = getPipe(world, pos);
            if (pipe == null || !visited.add(pos)) {
                continue;
            }
            BlockState state = pos.equals(pipePos) ? pipeState : world.getBlockState(pos);
            for (Direction side : getPipeConnections(state, pipe)) {
                PipeConnection connection = pipe.getConnection(side);
                if (connection != null && pipe.getWorld() != null) {
                    connection.determineSource(pipe.getWorld(), pos);
                }
                frontier.add(pos.relative(side));
            }
        }
    }
}
