// Stand-in for Create's FlowSource: the mod is not served by any registry here; only the members this mod calls and
// overrides. Where a fluid network takes fluid from or puts it into.
package com.simibubi.create.content.fluids;

import java.util.function.Predicate;

import com.simibubi.create.foundation.ICapabilityProvider;

import net.createmod.catnip.math.BlockFace;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public abstract class FlowSource {
    protected BlockFace location;

    public FlowSource(BlockFace location) {
        this.location = location;
    }

    public abstract FluidStack provideFluid(Predicate<FluidStack> extractionPredicate);

    public abstract boolean isEndpoint();

    public abstract void manageSource(Level world, BlockEntity networkBE);

    public ICapabilityProvider<IFluidHandler> provideHandler() {
        return null;
    }
}
