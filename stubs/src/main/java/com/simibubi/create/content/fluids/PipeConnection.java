// Stand-in for Create's PipeConnection: the mod is not served by any registry here; only the members this mod calls
// or names as mixin targets. One face of a pipe: its pressure (inbound, outbound), its source, its network, its flow.
package com.simibubi.create.content.fluids;

import java.util.Optional;

import net.createmod.catnip.data.Couple;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.fluids.FluidStack;

public class PipeConnection {
    public Direction side;
    Couple<Float> pressure = Couple.create(0f, 0f);
    Optional<FlowSource> source = Optional.empty();
    Optional<FlowSource> previousSource = Optional.empty();
    protected Optional<FluidNetwork> network = Optional.empty();
    /** The fluid flowing through this face and whether it flows in; none while nothing flows. */
    FluidStack flowFluid = FluidStack.EMPTY;
    boolean flowInbound;

    public PipeConnection(Direction side) {
        this.side = side;
    }

    public Couple<Float> getPressure() {
        return pressure;
    }

    public void addPressure(boolean inbound, float amount) {
        pressure.set(inbound, pressure.get(inbound) + amount);
    }

    /** Whether a source was found for this face; Create's own sources (tanks, open ends) are not modelled here. */
    public boolean determineSource(Level world, BlockPos pos) {
        previousSource = source;
        source = Optional.empty();
        return false;
    }

    public Optional<FlowSource> getSource() {
        return source;
    }

    /** Fluid leaving through this face: an outbound flow's fluid. */
    public FluidStack provideOutboundFlow() {
        return flowInbound ? FluidStack.EMPTY : flowFluid;
    }
}
