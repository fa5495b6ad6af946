// Stand-in for Create's FluidTransportBehaviour: the mod is not served by any registry here; only the members this mod
// calls. The fluid part of a pipe: one connection per open face.
package com.simibubi.create.content.fluids;

import java.util.EnumMap;
import java.util.Map;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import com.simibubi.create.foundation.blockEntity.behaviour.BehaviourType;
import com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

public abstract class FluidTransportBehaviour extends BlockEntityBehaviour {
    public static final BehaviourType<FluidTransportBehaviour> TYPE = new BehaviourType<>();

    public Map<Direction, PipeConnection> interfaces = new EnumMap<>(Direction.class);

    public FluidTransportBehaviour(SmartBlockEntity be) {
        super(be);
    }

    public abstract boolean canHaveFlowToward(BlockState state, Direction direction);

    /** What is drawn at a face: nothing where no flow can go or a pump faces it, else a rim. */
    public AttachmentTypes getRenderedRimAttachment(net.minecraft.world.level.BlockAndTintGetter world, net.minecraft.core.BlockPos pos, BlockState state, Direction direction) {
        if (!canHaveFlowToward(state, direction)) {
            return AttachmentTypes.NONE;
        }
        BlockState facing = world.getBlockState(pos.relative(direction));
        if (com.simibubi.create.content.fluids.pump.PumpBlock.isPump(facing)
            && facing.getValue(com.simibubi.create.content.fluids.pump.PumpBlock.FACING) == direction.getOpposite()) {
            return AttachmentTypes.NONE;
        }
        return AttachmentTypes.RIM;
    }

    public enum AttachmentTypes {
        NONE, CONNECTION, DETAILED_CONNECTION, RIM;

        /** The partial models attachments are drawn with. */
        public enum ComponentPartials {
            CONNECTION, RIM_CONNECTOR, RIM
        }
    }

    @Override
    public BehaviourType<?> getType() {
        return TYPE;
    }

    public PipeConnection getConnection(Direction side) {
        return interfaces.get(side);
    }

    public void addPressure(Direction side, boolean inbound, float pressure) {
        PipeConnection connection = interfaces.get(side);
        if (connection != null) {
            connection.addPressure(inbound, pressure);
        }
    }

    public FluidStack getProvidedOutwardFluid(Direction side) {
        PipeConnection connection = interfaces.get(side);
        return connection == null ? FluidStack.EMPTY : connection.provideOutboundFlow();
    }
}
