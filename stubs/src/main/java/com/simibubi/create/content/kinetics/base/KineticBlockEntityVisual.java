// Stand-in for Create's KineticBlockEntityVisual: the mod is not served by any registry here; only the members this mod
// calls.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.level.block.state.BlockState;

public abstract class KineticBlockEntityVisual<T extends KineticBlockEntity> {
    /**
     * The starting angle of a rotating part: every other block along the two other axes is turned by half a tooth
     * (22.5 degrees), so neighbouring cogs mesh. (Create's large cogs, which have their own offset, are not stood in.)
     */
    public static float rotationOffset(BlockState state, Direction.Axis axis, Vec3i pos) {
        int x = axis == Direction.Axis.X ? 0 : pos.getX();
        int y = axis == Direction.Axis.Y ? 0 : pos.getY();
        int z = axis == Direction.Axis.Z ? 0 : pos.getZ();
        return (x + y + z) % 2 == 0 ? 22.5f : 0;
    }
}
