// Stand-in for Minecraft's BlockGetter: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.mixinterface.clip_overwrite.LevelPoseProviderExtension;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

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
     * the segment's end when there is none. Fluids are not hit. With Sable, a level's ships are clipped too: the segment
     * is mapped into each ship's plot by the pose the level's pushed pose supplier gives, or by its logical pose, and a
     * ship's hit is in plot coordinates. The nearest hit wins; the context can skip the level's own blocks or leave
     * ships out.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        BlockHitResult best = context.ignoreMainLevel ? null : clipBlocks(from, to, context.getBlock(), null);
        double bestDistance = best == null ? Double.POSITIVE_INFINITY : best.getLocation().distanceTo(from);
        SubLevelContainer ships = this instanceof Level level ? SubLevelContainer.getContainer(level) : null;
        for (SubLevel ship : ships == null ? List.<SubLevel>of() : ships.getAllSubLevels()) {
            if (ship.isRemoved() || context.subLevelIgnoring.test(ship)) {
                continue;
            }
            Pose3dc pose = this instanceof LevelPoseProviderExtension provider ? provider.sable$getPose(ship) : ship.logicalPose();
            BlockHitResult hit = clipBlocks(pose.transformPositionInverse(from), pose.transformPositionInverse(to),
                context.getBlock(), ship.getPlot());
            double distance = hit == null ? Double.POSITIVE_INFINITY : pose.transformPosition(hit.getLocation()).distanceTo(from);
            if (distance < bestDistance) {
                best = hit;
                bestDistance = distance;
            }
        }
        Vec3 d = to.subtract(from);
        return best != null ? best : BlockHitResult.miss(to, Direction.getNearest(-d.x, -d.y, -d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    /** The nearest block the segment hits, among all blocks or only a plot's; null when none. */
    private BlockHitResult clipBlocks(Vec3 from, Vec3 to, ClipContext.Block block, LevelPlot plot) {
        Vec3 d = to.subtract(from);
        BlockHitResult best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        BlockPos min = BlockPos.containing(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z));
        BlockPos max = BlockPos.containing(Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z));
        if (plot != null) {
            min = new BlockPos(Math.max(min.getX(), plot.getChunkMin().getMinBlockX()), min.getY(), Math.max(min.getZ(), plot.getChunkMin().getMinBlockZ()));
            max = new BlockPos(Math.min(max.getX(), plot.getChunkMax().getMinBlockX() + 15), max.getY(), Math.min(max.getZ(), plot.getChunkMax().getMinBlockZ() + 15));
            if (min.getX() > max.getX() || min.getZ() > max.getZ()) {
                return null;
            }
        }
        // Every block in the segment's box is tested, unlike the game, which walks only the blocks
        // along the segment; long diagonals cost far more here.
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            BlockState state = getBlockState(pos);
            // VISUAL takes the outline shape here; the game uses the block's visual shape.
            VoxelShape shape = block == ClipContext.Block.COLLIDER
                ? state.getCollisionShape(this, pos)
                : state.getShape(this, pos, CollisionContext.of(null));
            for (AABB box : shape.toAabbs()) {
                AABB world = box.move(pos.getX(), pos.getY(), pos.getZ());
                Optional<Vec3> hit = world.clip(from, to);
                if (hit.isPresent() && hit.get().distanceTo(from) < bestDistance) {
                    Vec3 at = hit.get();
                    bestDistance = at.distanceTo(from);
                    double[] gaps = {Math.min(Math.abs(at.x - world.minX), Math.abs(at.x - world.maxX)),
                        Math.min(Math.abs(at.y - world.minY), Math.abs(at.y - world.maxY)),
                        Math.min(Math.abs(at.z - world.minZ), Math.abs(at.z - world.maxZ))};
                    int axis = gaps[0] <= gaps[1] && gaps[0] <= gaps[2] ? 0 : gaps[1] <= gaps[2] ? 1 : 2;
                    Direction face = Direction.getNearest(axis == 0 ? -d.x : 0, axis == 1 ? -d.y : 0, axis == 2 ? -d.z : 0);
                    // Never marked inside here; the game marks a hit whose segment starts within
                    // the shape.
                    best = new BlockHitResult(at, face, pos.immutable(), false);
                }
            }
        }
        return best;
    }
}
