// Stand-in for Sable's SubLevelAssemblyHelper (moves blocks into and out of ship plots): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /** Moves the blocks to where the transform sends them. */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        Map<BlockPos, BlockState> moved = new HashMap<>();
        for (BlockPos pos : blocks) {
            moved.put(transform.apply(pos), level.getBlockState(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 18);
        }
        moved.forEach((pos, state) -> level.setBlock(pos, state, 18));
    }

    /** Block centre {@code from} goes to {@code to}, turned by {@code rotation} about it. */
    public record AssemblyTransform(BlockPos from, BlockPos to, Quaterniond rotation) {
        public Vec3 apply(Vec3 p) {
            Vector3d v = new Vector3d(p.x - from.getX() - 0.5, p.y - from.getY() - 0.5, p.z - from.getZ() - 0.5).rotate(rotation);
            return new Vec3(v.x + to.getX() + 0.5, v.y + to.getY() + 0.5, v.z + to.getZ() + 0.5);
        }

        public BlockPos apply(BlockPos pos) {
            return BlockPos.containing(apply(Vec3.atCenterOf(pos)));
        }
    }
}
