// Stand-in for Create's LinearActuatorBlockEntity (pistons, gantries): the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public abstract class LinearActuatorBlockEntity extends KineticBlockEntity {
    public boolean running;

    public LinearActuatorBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void disassemble() {
        running = false;
    }
}
