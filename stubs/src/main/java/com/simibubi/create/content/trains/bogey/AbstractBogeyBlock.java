// Stand-in for Create's AbstractBogeyBlock: the mod is not served by any registry here; only the members this mod calls or names as mixin targets.
package com.simibubi.create.content.trains.bogey;

import net.minecraft.world.level.block.Block;

public abstract class AbstractBogeyBlock<T> extends Block {
    protected AbstractBogeyBlock(Properties properties) {
        super(properties);
    }

    /** How far apart the bogey's two wheel points are. */
    public abstract double getWheelPointSpacing();
}
