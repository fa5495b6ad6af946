// Stand-in for Create's RotationPropagator: the mod is not served by any registry here; only the members this mod
// names as invoker targets. How a block's rotation shows at its faces, and the turning neighbours it joins.
package com.simibubi.create.content.kinetics;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.content.kinetics.base.IRotate;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.Direction;

public class RotationPropagator {
    /** A shaft face turns with the block (1), or not at all (0) where the block has no shaft. */
    private static float getAxisModifier(KineticBlockEntity be, Direction direction) {
        // Create's gives 1 for plain blocks and -1 on a gearbox's reversing faces.
        return be.getBlockState().getBlock() instanceof IRotate rotate
            && rotate.hasShaftTowards(be.getLevel(), be.getBlockPos(), be.getBlockState(), direction) ? 1 : 0;
    }

    /** The turning blocks whose shafts meet this block's shafts. */
    private static List<KineticBlockEntity> getConnectedNeighbours(KineticBlockEntity be) {
        List<KineticBlockEntity> neighbours = new ArrayList<>();
        for (Direction side : Direction.values()) {
            if (getAxisModifier(be, side) != 0
                && be.getLevel().getBlockEntity(be.getBlockPos().relative(side)) instanceof KineticBlockEntity next
                && getAxisModifier(next, side.getOpposite()) != 0) {
                neighbours.add(next);
            }
        }
        return neighbours;
    }
}
