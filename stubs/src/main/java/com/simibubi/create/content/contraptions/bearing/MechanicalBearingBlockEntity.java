// Stand-in for Create's MechanicalBearingBlockEntity: the mod is not served by any registry here; only the members this mod calls.
// Assembly here only flips the running state; no contraption is built from blocks.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class MechanicalBearingBlockEntity extends GeneratingKineticBlockEntity {
    protected boolean running;
    protected AbstractContraptionEntity movedContraption;

    public MechanicalBearingBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public boolean isRunning() {
        return running;
    }

    public AbstractContraptionEntity getMovedContraption() {
        return movedContraption;
    }

    public void assemble() {
        running = true;
    }

    public void disassemble() {
        if (movedContraption != null) {
            movedContraption.discard();
        }
        movedContraption = null;
        running = false;
    }
}
