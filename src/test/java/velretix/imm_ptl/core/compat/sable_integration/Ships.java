/*
 * Builds test ships, each a row of obsidian along z in a new plot. ship allocates a sub-level and
 * sets the blocks from the plot base. It registers the plot's minimum chunk as a chunk holder and
 * pivots the pose on the base so the first block's corner lands at the given point. It then ticks
 * the ship once. base gives that first block: the minimum chunk corner at y 64.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/** Ships for the tests: a row of obsidian blocks along z in a plot, posed with its first block's corner at a point. */
final class Ships {
    private Ships() {
    }

    static ServerSubLevel ship(ServerLevel level, int plotX, int length, Vec3 corner) {
        // Random id, with plot z fixed at 0.
        return ship(level, UUID.randomUUID(), plotX, 0, length, corner);
    }

    static ServerSubLevel ship(ServerLevel level, UUID id, int plotX, int plotZ, int length, Vec3 corner) {
        ServerSubLevel ship = SubLevelContainer.getContainer(level).allocateSubLevel(id, plotX, plotZ, new Pose3d());
        ChunkPos chunk = ship.getPlot().getChunkMin();
        BlockPos base = base(ship);
        for (int k = 0; k < length; k++) {
            // The blocks go into the level at plot coordinates before the chunk holder is added.
            level.setBlock(base.offset(0, 0, k), Blocks.OBSIDIAN.defaultBlockState(), 3);
        }
        ship.getPlot().addChunkHolder(ship.getPlot().toLocal(chunk),
            PlotChunkHolder.create(level, chunk, ship.getPlot().getLightEngine(), level.getChunkAt(base)), true);
        // With the rotation point at the base, the position puts the first block's corner exactly
        // at the given point.
        ship.logicalPose().rotationPoint().set(base.getX(), base.getY(), base.getZ());
        ship.logicalPose().position().set(corner.x, corner.y, corner.z);
        ship.tick();
        return ship;
    }

    /** The plot position of the ship's first block. */
    static BlockPos base(ServerSubLevel ship) {
        ChunkPos chunk = ship.getPlot().getChunkMin();
        return new BlockPos(chunk.getMinBlockX(), 64, chunk.getMinBlockZ());
    }
}
