package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;

/**
 * Finds the nearest spot for a ship to land so its hull doesn't sink into
 * terrain, lava, extra solid boxes or a portal. It samples world blocks
 * straight out of ServerLevel chunks.
 */
final class IPShipArrivalClearance {
    private static final Logger LOGGER = LogUtils.getLogger();

    // contact tolerance: a hull may rest flush on the ground without
    // counting as a collision
    private static final double PROBE_INSET = 0.1;

    // how far the search may move the ship from the landing pose, in blocks:
    // along x and z, upwards and downwards
    private static final int REACH_SIDEWAYS = 16;
    private static final int REACH_UP = 24;
    private static final int REACH_DOWN = 8;

    // per-block costs of a displacement: along the outward normal, up, down
    // and sideways; a fall-distance term is added on top per block of fall
    private static final double COST_OUT = 1.0;
    private static final double COST_UP = 1.0;
    private static final double COST_DOWN = 2.0;
    private static final double COST_SIDEWAYS = 1.5;
    private static final double COST_FALL = 0.5;

    private IPShipArrivalClearance() {}

    /**
     * Block occupancy of a ship, checked instead of the hull box when given.
     *
     * @param blockOrigins the origins of the ship's blocks, relative to the ship position
     * @param edgeX edgeY edgeZ the ship's block edge vectors
     */
    record Shape(List<Vector3d> blockOrigins, Vector3d edgeX, Vector3d edgeY, Vector3d edgeZ) {}

    /**
     * Finds the cheapest ship position near the landing pose whose hull is free
     * of terrain in {@code level} and away from every {@code keepOut} AABB.
     * Lower landings with less fall below them are preferred ({@link #COST_FALL}).
     *
     * @param srcHull the ship's hull AABB on the source side
     * @param srcPos the ship position on the source side
     * @param shape the ship's block arrangement, checked instead of the hull when given
     * @param destPos the ship's landing position
     * @param rotation the rotation carrying source-frame offsets into world space
     *     ({@code null} for the identity)
     * @param outward the outward normal: moves against it are never taken
     * @param solids world-frame boxes that are solid to the hull
     * @return the adjusted position, or {@code null} if the search range has no free spot
     */
    @Nullable
    static Vec3 findClearPosition(
        ServerLevel level,
        UUID shipId,
        AABB srcHull,
        Vec3 srcPos,
        @Nullable Shape shape,
        Vec3 destPos,
        @Nullable Quaterniond rotation,
        Vec3 outward,
        List<AABB> keepOut,
        List<AABB> solids
    ) {
        // The search works from the destination hull box; when a shape is given it only sets the
        // bounds and the per-cell check.
        AABB hullAtDest = destinationHull(srcHull, srcPos, destPos, rotation);
        // contact with the ground is not a collision
        AABB testBox = hullAtDest.deflate(PROBE_INSET);
        // occupied block cells at the landing pose
        long[] shapeCells = shape == null ? null
            : shapeCells(shape, destPos, rotation);

        // bounds of the ship at the landing pose: the shape's cells, otherwise
        // the inset hull
        int hullMinX, hullMinY, hullMinZ, hullSizeX, hullSizeY, hullSizeZ;
        int[] shapePattern = null;
        // An empty shape falls back to the inset hull box, the same as passing no shape.
        if (shapeCells != null && shapeCells.length > 0) {
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
            for (long cell : shapeCells) {
                minX = Math.min(minX, BlockPos.getX(cell));
                minY = Math.min(minY, BlockPos.getY(cell));
                minZ = Math.min(minZ, BlockPos.getZ(cell));
                maxX = Math.max(maxX, BlockPos.getX(cell));
                maxY = Math.max(maxY, BlockPos.getY(cell));
                maxZ = Math.max(maxZ, BlockPos.getZ(cell));
            }
            hullMinX = minX;
            hullMinY = minY;
            hullMinZ = minZ;
            // Bounds are inclusive cell indices, so size is max - min + 1; for example cells at x
            // 3 and 5 give a size of 3.
            hullSizeX = maxX - minX + 1;
            hullSizeY = maxY - minY + 1;
            hullSizeZ = maxZ - minZ + 1;
        }
        else {
            shapeCells = null;
            hullMinX = Mth.floor(testBox.minX);
            hullMinY = Mth.floor(testBox.minY);
            hullMinZ = Mth.floor(testBox.minZ);
            // Kept at least 1 so a degenerate or very thin hull still tests one cell on each axis.
            hullSizeX = Math.max(1, Mth.ceil(testBox.maxX) - hullMinX);
            hullSizeY = Math.max(1, Mth.ceil(testBox.maxY) - hullMinY);
            hullSizeZ = Math.max(1, Mth.ceil(testBox.maxZ) - hullMinZ);
        }

        // the sampled grid: the ship bounds grown by the reach on every side
        BlockedGrid terrain = new BlockedGrid(
            level,
            hullMinX - REACH_SIDEWAYS, hullMinY - REACH_DOWN, hullMinZ - REACH_SIDEWAYS,
            hullSizeX + 2 * REACH_SIDEWAYS, hullSizeY + REACH_DOWN + REACH_UP, hullSizeZ + 2 * REACH_SIDEWAYS,
            solids
        );
        // Cell offsets are stored relative to the bounds' minimum corner, so adding a grid
        // position (lx, ly, lz) gives the grid index directly.
        if (shapeCells != null) {
            int[] pattern = new int[shapeCells.length * 3];
            for (int i = 0; i < shapeCells.length; i++) {
                pattern[3 * i] = BlockPos.getX(shapeCells[i]) - hullMinX;
                pattern[3 * i + 1] = BlockPos.getY(shapeCells[i]) - hullMinY;
                pattern[3 * i + 2] = BlockPos.getZ(shapeCells[i]) - hullMinZ;
            }
            shapePattern = pattern;
        }

        int bestDx = 0, bestDy = 0, bestDz = 0;
        double bestCost = Double.POSITIVE_INFINITY;
        boolean found = false;

        for (int dx = -REACH_SIDEWAYS; dx <= REACH_SIDEWAYS; dx++) {
            for (int dy = -REACH_DOWN; dy <= REACH_UP; dy++) {
                for (int dz = -REACH_SIDEWAYS; dz <= REACH_SIDEWAYS; dz++) {
                    double cost = offsetCost(dx, dy, dz, outward);
                    // Skips the grid checks whenever the movement cost alone can't beat the best
                    // so far; the fall term only ever adds to it.
                    if (cost >= bestCost) {
                        continue;
                    }
                    int lx = REACH_SIDEWAYS + dx;
                    int ly = REACH_DOWN + dy;
                    int lz = REACH_SIDEWAYS + dz;
                    // free if the whole box is empty, or else if none of the
                    // shape's own cells is blocked
                    if (terrain.countBlocked(lx, ly, lz, hullSizeX, hullSizeY, hullSizeZ)
                        != 0
                        && (shapePattern == null
                        || terrain.anyBlocked(lx, ly, lz, shapePattern))) {
                        continue;
                    }
                    // keepOut is tested with the inset hull box even when a shape is given.
                    if (intersectsAny(testBox.move(dx, dy, dz), keepOut)) {
                        continue;
                    }
                    // on equal cost the earliest candidate wins
                    double fallCost = COST_FALL
                        * terrain.fallDepth(lx, ly, lz, hullSizeX, hullSizeZ);
                    // Written as a negated >= so a NaN total is not taken; on a strict tie the
                    // earlier candidate is kept.
                    if (!(cost + fallCost >= bestCost)) {
                        bestCost = cost + fallCost;
                        bestDx = dx;
                        bestDy = dy;
                        bestDz = dz;
                        found = true;
                    }
                }
            }
        }

        if (!found) {
            LOGGER.info(
                "[IPShipPortal] no clear spot for ship {} near {} " +
                    "in {} (hull {} x {} x {} blocks, {} cells tested{})",
                shipId, destPos,
                level.dimension().location(),
                hullSizeX, hullSizeY, hullSizeZ,
                // the shape check visits only the occupied cells
                shapePattern == null
                    ? hullSizeX * hullSizeY * hullSizeZ
                    : shapePattern.length / 3,
                shapePattern == null ? ", whole box" : ", block shape"
            );
            return null;
        }
        Vec3 result = destPos.add(bestDx, bestDy, bestDz);
        // Logs only when the ship was actually moved away from the landing pose.
        if (bestDx != 0 || bestDy != 0 || bestDz != 0) {
            LOGGER.info(
                "[IPShipPortal] ship {} would overlap terrain or a " +
                    "portal in {}; moved by ({}, {}, {}) to {}",
                shipId,
                level.dimension().location(),
                bestDx, bestDy, bestDz,
                result
            );
        }
        return result;
    }

    /** The world block cells the ship's blocks cover at {@code destPos}:
     * each block origin is rotated, moved to the landing position and
     * spanned by its (rotated) edges, inset by {@link #PROBE_INSET}. */
    private static long[] shapeCells(
        Shape shape, Vec3 destPos, @Nullable Quaterniond rotation
    ) {
        Vector3d ex = new Vector3d(shape.edgeX());
        Vector3d ey = new Vector3d(shape.edgeY());
        Vector3d ez = new Vector3d(shape.edgeZ());
        if (rotation != null) {
            rotation.transform(ex);
            rotation.transform(ey);
            rotation.transform(ez);
        }
        // extent of a block relative to its origin: negative edge components
        // extend it below, positive ones above
        double lowX = Math.min(0, ex.x) + Math.min(0, ey.x) + Math.min(0, ez.x) + PROBE_INSET;
        double lowY = Math.min(0, ex.y) + Math.min(0, ey.y) + Math.min(0, ez.y) + PROBE_INSET;
        double lowZ = Math.min(0, ex.z) + Math.min(0, ey.z) + Math.min(0, ez.z) + PROBE_INSET;
        // With a rotation the span is the block's axis-aligned bound, which can reach into
        // neighbouring cells.
        double highX = Math.max(0, ex.x) + Math.max(0, ey.x) + Math.max(0, ez.x) - PROBE_INSET;
        double highY = Math.max(0, ex.y) + Math.max(0, ey.y) + Math.max(0, ez.y) - PROBE_INSET;
        double highZ = Math.max(0, ex.z) + Math.max(0, ey.z) + Math.max(0, ez.z) - PROBE_INSET;

        // The set removes duplicate cells where neighbouring rotated blocks overlap.
        LongOpenHashSet cells = new LongOpenHashSet();
        Vector3d origin = new Vector3d();
        for (Vector3d block : shape.blockOrigins()) {
            origin.set(block);
            if (rotation != null) {
                rotation.transform(origin);
            }
            int minX = Mth.floor(destPos.x + origin.x + lowX);
            int minY = Mth.floor(destPos.y + origin.y + lowY);
            int minZ = Mth.floor(destPos.z + origin.z + lowZ);
            int maxX = Mth.floor(destPos.x + origin.x + highX);
            int maxY = Mth.floor(destPos.y + origin.y + highY);
            int maxZ = Mth.floor(destPos.z + origin.z + highZ);
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        cells.add(BlockPos.asLong(x, y, z));
                    }
                }
            }
        }
        return cells.toLongArray();
    }

    /** Cost of a candidate displacement: the component along the outward
     * normal costs {@link #COST_OUT}, the rest costs {@link #COST_UP} or
     * {@link #COST_DOWN} vertically and {@link #COST_SIDEWAYS} horizontally.
     * Infinite once the displacement goes against {@code outward}. */
    private static double offsetCost(int dx, int dy, int dz, Vec3 outward) {
        double along = dx * outward.x + dy * outward.y + dz * outward.z;
        // The small tolerance keeps rounding error from ruling out purely sideways moves.
        if (along < -1e-6) {
            return Double.POSITIVE_INFINITY;
        }
        double sideX = dx - along * outward.x;
        double sideY = dy - along * outward.y;
        double sideZ = dz - along * outward.z;
        // Cost is taxicab distance; for example with outward (0,1,0), (2,3,-1) costs 3*1.0 + 3*1.5
        // = 7.5.
        double side = Math.abs(sideX) + Math.abs(sideZ);
        // A move straight down costs twice as much per block as a move up.
        double up = sideY > 0 ? sideY * COST_UP : -sideY * COST_DOWN;
        return along * COST_OUT + up + side * COST_SIDEWAYS;
    }

    private static boolean intersectsAny(AABB box, List<AABB> others) {
        for (AABB other : others) {
            if (box.intersects(other)) {
                return true;
            }
        }
        return false;
    }

    /** The hull at the landing pose: the source hull moved to
     * {@code destPos}, or, with a rotation, the axis-aligned bound of its
     * rotated corners. */
    private static AABB destinationHull(
        AABB srcHull,
        Vec3 srcPos,
        Vec3 destPos,
        @Nullable Quaterniond rotation
    ) {
        if (rotation == null) {
            return srcHull.move(destPos.subtract(srcPos));
        }
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            double cx = (i & 1) == 0 ? srcHull.minX : srcHull.maxX;
            double cy = (i & 2) == 0 ? srcHull.minY : srcHull.maxY;
            double cz = (i & 4) == 0 ? srcHull.minZ : srcHull.maxZ;
            corner.set(cx - srcPos.x, cy - srcPos.y, cz - srcPos.z);
            rotation.transform(corner);
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        // Corners are taken relative to srcPos, so the rotation pivots about the ship position and
        // the result is then moved to destPos.
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ).move(destPos);
    }

    /** A local occupancy window: per-block blockage (terrain, lava and the
     * extra solid boxes) plus a 3D prefix-sum grid for O(1) box queries.
     * Cells outside the world's build range count as blocked. */
    private static final class BlockedGrid {
        private final int sizeY, sizeZ;
        private final int[] sums;
        private final boolean[] blocked;

        BlockedGrid(
            ServerLevel level,
            int originX, int originY, int originZ,
            int sizeX, int sizeY, int sizeZ,
            List<AABB> solids
        ) {
            this.sizeY = sizeY;
            this.sizeZ = sizeZ;
            // The prefix sums have one extra row per axis, so index 0 along any axis stands for an
            // empty prefix.
            this.sums = new int[(sizeX + 1) * (sizeY + 1) * (sizeZ + 1)];
            this.blocked = new boolean[sizeX * sizeY * sizeZ];

            int minBuild = level.getMinBuildHeight();
            // capped at the logical height
            int maxBuild = Math.min(
                level.getMaxBuildHeight(),
                level.getMinBuildHeight() + level.dimensionType().logicalHeight()
            );
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
            for (int x = 0; x < sizeX; x++) {
                for (int z = 0; z < sizeZ; z++) {
                    int bx = originX + x, bz = originZ + z;
                    // One chunk lookup per column; level.getChunk may load or generate the chunk.
                    LevelChunk chunk = level.getChunk(
                        SectionPos.blockToSectionCoord(bx),
                        SectionPos.blockToSectionCoord(bz)
                    );
                    for (int y = 0; y < sizeY; y++) {
                        int by = originY + y;
                        boolean cellBlocked = true;
                        if (by >= minBuild && by < maxBuild) {
                            mpos.set(bx, by, bz);
                            BlockState state = chunk.getBlockState(mpos);
                            // Air is never blocked; a non-air block blocks if it has a collision
                            // shape or holds lava.
                            cellBlocked = !state.isAir()
                                && (!state.getCollisionShape(level, mpos).isEmpty()
                                // lava blocks the spot even without a collision shape
                                || state.getFluidState().is(FluidTags.LAVA));
                        }
                        sums[idx(x + 1, y + 1, z + 1)] = cellBlocked ? 1 : 0;
                        blocked[(x * sizeY + y) * sizeZ + z] = cellBlocked;
                    }
                }
            }
            // the extra solid boxes block every cell they cover
            for (AABB solid : solids) {
                // Deflated first so a box that lies flush on a cell boundary doesn't claim the
                // neighbouring cell.
                AABB local = solid.deflate(PROBE_INSET);
                // Clamped to the grid; boxes wholly outside leave min greater than max, so the
                // loops don't run.
                int minX = Math.max(0, Mth.floor(local.minX) - originX);
                int minY = Math.max(0, Mth.floor(local.minY) - originY);
                int minZ = Math.max(0, Mth.floor(local.minZ) - originZ);
                int maxX = Math.min(sizeX - 1, Mth.floor(local.maxX) - originX);
                int maxY = Math.min(sizeY - 1, Mth.floor(local.maxY) - originY);
                int maxZ = Math.min(sizeZ - 1, Mth.floor(local.maxZ) - originZ);
                for (int x = minX; x <= maxX; x++) {
                    for (int y = minY; y <= maxY; y++) {
                        for (int z = minZ; z <= maxZ; z++) {
                            sums[idx(x + 1, y + 1, z + 1)] = 1;
                            blocked[(x * sizeY + y) * sizeZ + z] = true;
                        }
                    }
                }
            }
            // Inclusion-exclusion over the three lower neighbours turns the per-cell values into
            // 3D prefix sums; it must run after all blocked cells are written.
            for (int x = 1; x <= sizeX; x++) {
                for (int y = 1; y <= sizeY; y++) {
                    for (int z = 1; z <= sizeZ; z++) {
                        sums[idx(x, y, z)] += sums[idx(x - 1, y, z)] + sums[idx(x, y - 1, z)] + sums[idx(x, y, z - 1)]
                            - sums[idx(x - 1, y - 1, z)] - sums[idx(x - 1, y, z - 1)] - sums[idx(x, y - 1, z - 1)]
                            + sums[idx(x - 1, y - 1, z - 1)];
                    }
                }
            }
        }

        private int idx(int x, int y, int z) {
            return (x * (sizeY + 1) + y) * (sizeZ + 1) + z;
        }

        /** Empty layers directly below the footprint at {@code (x, y, z)}:
         * how far the hull would drop; {@code y} if nothing below is
         * blocked. */
        int fallDepth(int x, int y, int z, int sizeX, int sizeZ) {
            // A y of 0 means the footprint is at the grid floor, so the fall is counted as 0; a
            // column with nothing below counts as a fall of the full y.
            if (y == 0 || countBlocked(x, 0, z, sizeX, y, sizeZ) == 0) {
                return y;
            }
            // smallest h whose h layers below the footprint hold a blocked cell
            int lo = 1, hi = y;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (countBlocked(x, y - mid, z, sizeX, mid, sizeZ) > 0) {
                    hi = mid;
                } else {
                    lo = mid + 1;
                }
            }
            // For example, with the first blocked layer 3 below, lo ends at 3 and the fall is 2
            // empty layers.
            return lo - 1;
        }

        /** {@code probe} lists x, y, z triplets relative to {@code (x, y,
         * z)}. */
        boolean anyBlocked(int x, int y, int z, int[] probe) {
            // There are no bounds checks here; the caller's offsets and reach keep every probe
            // inside the grid.
            for (int i = 0; i < probe.length; i += 3) {
                int cx = x + probe[i];
                int cy = y + probe[i + 1];
                int cz = z + probe[i + 2];
                if (blocked[(cx * sizeY + cy) * sizeZ + cz]) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A box count by inclusion-exclusion over eight corners of the prefix grid; the corners
         * run from (x, y, z) to (x+size, y+size, z+size) exclusive.
         */
        int countBlocked(int x, int y, int z, int sizeX, int sizeY, int sizeZ) {
            int ax = x + sizeX, ay = y + sizeY, az = z + sizeZ;
            return sums[idx(ax, ay, az)] - sums[idx(x, ay, az)] - sums[idx(ax, y, az)] - sums[idx(ax, ay, z)]
                + sums[idx(x, y, az)] + sums[idx(x, ay, z)] + sums[idx(ax, y, z)] - sums[idx(x, y, z)];
        }
    }
}
