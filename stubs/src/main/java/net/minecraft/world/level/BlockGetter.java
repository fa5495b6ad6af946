// Stand-in for Minecraft's BlockGetter: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockGetter extends LevelHeightAccessor {
    BlockState getBlockState(BlockPos pos);

    /** None where the getter keeps no block entities. */
    default net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    default net.minecraft.world.level.material.FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /**
     * The first block the segment hits, by the blocks' outline or collision shapes, with the face it enters; a miss at
     * the segment's end when there is none. Fluids are not hit; a clip that ignores the main level (Sable's) meets
     * nothing, as no ships are clipped here.
     */
    default net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 from = context.getFrom();
        net.minecraft.world.phys.Vec3 to = context.getTo();
        net.minecraft.world.phys.Vec3 d = to.subtract(from);
        net.minecraft.world.phys.BlockHitResult best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        Iterable<BlockPos> blocks = context.ignoreMainLevel ? java.util.List.of() : BlockPos.betweenClosed(
            BlockPos.containing(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z)),
            BlockPos.containing(Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z)));
        for (BlockPos pos : blocks) {
            BlockState state = getBlockState(pos);
            net.minecraft.world.phys.shapes.VoxelShape shape = context.getBlock() == ClipContext.Block.COLLIDER
                ? state.getCollisionShape(this, pos)
                : state.getShape(this, pos, net.minecraft.world.phys.shapes.CollisionContext.of(null));
            for (net.minecraft.world.phys.AABB box : shape.toAabbs()) {
                net.minecraft.world.phys.AABB world = box.move(pos.getX(), pos.getY(), pos.getZ());
                java.util.Optional<net.minecraft.world.phys.Vec3> hit = world.clip(from, to);
                if (hit.isPresent() && hit.get().distanceTo(from) < bestDistance) {
                    net.minecraft.world.phys.Vec3 at = hit.get();
                    bestDistance = at.distanceTo(from);
                    double[] gaps = {Math.min(Math.abs(at.x - world.minX), Math.abs(at.x - world.maxX)),
                        Math.min(Math.abs(at.y - world.minY), Math.abs(at.y - world.maxY)),
                        Math.min(Math.abs(at.z - world.minZ), Math.abs(at.z - world.maxZ))};
                    int axis = gaps[0] <= gaps[1] && gaps[0] <= gaps[2] ? 0 : gaps[1] <= gaps[2] ? 1 : 2;
                    net.minecraft.core.Direction face = net.minecraft.core.Direction.getNearest(
                        axis == 0 ? -d.x : 0, axis == 1 ? -d.y : 0, axis == 2 ? -d.z : 0);
                    best = new net.minecraft.world.phys.BlockHitResult(at, face, pos.immutable(), false);
                }
            }
        }
        return best != null ? best : net.minecraft.world.phys.BlockHitResult.miss(to,
            net.minecraft.core.Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to.x, to.y, to.z));
    }
}
