// Stand-in for Create's FluidNetwork: the mod is not served by any registry here; only the members this mod reads
// (through an accessor): the network's fluid and the sources it fills.
package com.simibubi.create.content.fluids;

import java.util.ArrayList;
import java.util.List;

import net.createmod.catnip.data.Pair;
import net.createmod.catnip.math.BlockFace;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidNetwork {
    protected List<Pair<BlockFace, FlowSource>> targets = new ArrayList<>();
    protected FluidStack fluid = FluidStack.EMPTY;
}
