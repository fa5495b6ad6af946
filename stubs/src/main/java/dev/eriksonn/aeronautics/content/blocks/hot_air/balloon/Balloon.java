// Stand-in for Create Aeronautics' Balloon (a hot-air balloon, held up by its controller block): the mod is not served by any registry here; only the members this mod calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon;

import net.minecraft.core.BlockPos;

public abstract class Balloon {
    protected final BlockPos controllerPos;

    protected Balloon(BlockPos controllerPos) {
        this.controllerPos = controllerPos;
    }

    public BlockPos getControllerPos() {
        return controllerPos;
    }
}
