// Stand-in for Create's PumpBlockEntity: the mod is not served by any registry here; only the members this mod calls
// or names as mixin targets. A pump pushes towards its facing and pulls from behind; its pressure goes to the pipe in
// front or behind.
package com.simibubi.create.content.fluids.pump;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import com.simibubi.create.content.fluids.FluidPropagator;
import com.simibubi.create.content.fluids.FluidTransportBehaviour;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;

public class PumpBlockEntity extends KineticBlockEntity {
    public PumpBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public boolean isPullingOnSide(boolean front) {
        return !front;
    }

    /** Whether the flow from a pipe face ends somewhere that takes or gives fluid: a fluid handler or an open end. */
    protected boolean hasReachedValidEndpoint(LevelAccessor world, BlockFace blockFace, boolean pull) {
        if (world instanceof Level level && level.getCapability(Capabilities.FluidHandler.BLOCK, blockFace.getConnectedPos(),
            blockFace.getFace().getOpposite()) != null) {
            return true;
        }
        return FluidPropagator.isOpenEnd(world, blockFace.getPos(), blockFace.getFace());
    }

    /** Puts the pump's pressure on the pipe next to it on {@code side} (only that pipe here). */
    protected void distributePressureTo(Direction side) {
        BlockPos pipePos = getBlockPos().relative(side);
        FluidTransportBehaviour pipe = FluidPropagator.getPipe(getLevel(), pipePos);
        if (pipe == null || getSpeed() == 0) {
            return;
        }
        boolean pull = isPullingOnSide(side == getBlockState().getValue(PumpBlock.FACING));
        Map<BlockPos, Pair<Integer, Map<Direction, Boolean>>> pipeGraph = new HashMap<>();
        Map<Direction, Boolean> faces = new EnumMap<>(Direction.class);
        faces.put(side.getOpposite(), !pull);
        pipeGraph.put(pipePos, Pair.of(0, faces));
        pipe.addPressure(side.getOpposite(), !pull, Math.abs(getSpeed()));
    }
}
