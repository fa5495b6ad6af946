// Stand-in for Create's GeneratingKineticBlockEntity (a source of rotation): the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class GeneratingKineticBlockEntity extends KineticBlockEntity {
    public boolean reActivateSource;

    public GeneratingKineticBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** The speed this source generates; none unless a subclass says. */
    public float getGeneratedSpeed() {
        return 0;
    }

    /** Sets the block's speed to the speed it generates (the network is not propagated here). */
    public void updateGeneratedRotation() {
        setSpeed(getGeneratedSpeed());
        reActivateSource = false;
    }
}
