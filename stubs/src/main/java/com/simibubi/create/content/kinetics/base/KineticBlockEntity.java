// Stand-in for Create's KineticBlockEntity: the mod is not served by any registry here; only the members this mod
// calls. A block entity of the rotation network: its speed and the network it belongs to.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    protected float speed;
    public Long network;

    public KineticBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean hasNetwork() {
        return network != null;
    }
}
