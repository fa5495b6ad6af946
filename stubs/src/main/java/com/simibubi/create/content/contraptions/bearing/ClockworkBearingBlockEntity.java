// Stand-in for Create's ClockworkBearingBlockEntity: the mod is not served by any registry here; only the members this mod calls.
// Assembly here only flips the running state; no contraption is built from blocks.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ClockworkBearingBlockEntity extends KineticBlockEntity {
    protected boolean running;

    public ClockworkBearingBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public boolean isRunning() {
        return running;
    }

    public void assemble() {
        running = true;
    }

    public void disassemble() {
        running = false;
    }
}
