// Stand-in for Create's AllBlocks: the mod is not served by any registry here; only the entries this mod reaches. The
// blocks are made, not registered (nothing here looks them up by id).
package com.simibubi.create;

import com.simibubi.create.content.fluids.pipes.FluidPipeBlock;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;
import com.tterrag.registrate.util.entry.BlockEntry;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AllBlocks {
    public static final BlockEntry<ShaftBlock> SHAFT = new BlockEntry<>(new ShaftBlock(BlockBehaviour.Properties.of()));
    public static final BlockEntry<FluidPipeBlock> FLUID_PIPE = new BlockEntry<>(new FluidPipeBlock(BlockBehaviour.Properties.of()));
}
