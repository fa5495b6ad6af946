// Stand-in for Catnip's BlockFace: the mod is not served by any registry here; only the members this mod calls.
// A block position and one of its faces.
package net.createmod.catnip.math;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class BlockFace extends Pair<BlockPos, Direction> {
    public BlockFace(BlockPos pos, Direction face) {
        super(pos, face);
    }

    public BlockPos getPos() {
        return getFirst();
    }

    public Direction getFace() {
        return getSecond();
    }

    /** The block on the other side of the face. */
    public BlockPos getConnectedPos() {
        return getPos().relative(getFace());
    }
}
