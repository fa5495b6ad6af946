package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import velretix.imm_ptl.core.portal.Portal;

/**
 * Where a ship is against a portal's plane, from the centres of its blocks: before it, across it
 * or wholly past it along the crossing direction ({@code normal}, the negated portal normal), and
 * whether a block centre moved through the opening during the ship's last motion segment. Keeps
 * each ship's last two distinct poses (the motion segment) and, per tick, the blocks of its plot.
 */
final class IPShipCrossingDetector {
    /**
     * APPROACHING: no block centre is more than margin past the plane. STRADDLING: some are and
     * some are not. CROSSED: all are.
     */
    enum Phase { APPROACHING, STRADDLING, CROSSED }

    /**
     * The sign of motion along the crossing normal: TOWARD_DESTINATION when distance past the
     * plane grows.
     */
    enum Direction { NONE, TOWARD_DESTINATION, TOWARD_SOURCE }

    /**
     * @param maxDistance the largest signed distance of a block centre past the plane
     * @param startedBeforePlane some block centre was not past the plane at the segment's start
     */
    record State(Phase phase, boolean sweptThroughAperture, Direction sweptDirection,
                 Direction currentDirection, double maxDistance, boolean startedBeforePlane) {
        /**
         * Returned when there is no history or no blocks. maxDistance is negative infinity, so any
         * real distance beats it.
         */
        static final State EMPTY = new State(Phase.APPROACHING, false, Direction.NONE, Direction.NONE,
            Double.NEGATIVE_INFINITY, false);
    }

    /** Motion along the normal below this per segment counts as none. */
    private static final double STILL = 1.0e-4;

    /** How far outside the opening, and off the plane, the frame is looked for. */
    private static final double FRAME_REACH = 1.0;

    /** Frame pairs further apart than this are not measured; their contact reads as none. */
    private static final double CONTACT_RANGE = 0.25;

    /** Poses along the predicted motion at which the frame contact ahead is measured. */
    private static final int AHEAD_STEPS = 4;

    /**
     * Right after a first capture, previous and current are the same pose, so the motion is zero
     * until the pose changes.
     */
    private static final class History {
        Pose3d previous;
        Pose3d current;
        /** The plane a ship arrived out of, while its motion segment is still the seeded one. */
        @Nullable Vec3 arrivalPoint;
        @Nullable Vec3 arrivalNormal;
        List<BlockPos> blocks = List.of();
        /**
         * No real game time equals Long.MIN_VALUE, so the first blocks() call always scans.
         */
        long blocksTick = Long.MIN_VALUE;

        History(Pose3d previous, Pose3d current) {
            this.previous = previous;
            this.current = current;
        }
    }

    /**
     * Keyed by ship UUID. It is cleared by reset and trimmed by retain to the ships still live.
     */
    private static final Map<UUID, History> HISTORY = new HashMap<>();

    private IPShipCrossingDetector() {
    }

    static void reset() {
        HISTORY.clear();
    }

    static void retain(Set<UUID> live) {
        HISTORY.keySet().retainAll(live);
    }

    static void forget(UUID shipId) {
        HISTORY.remove(shipId);
    }

    /**
     * Records the ship's pose. A pose that differs from the last one starts a new motion segment;
     * an unchanged pose keeps the last segment, so a ship whose physics did not step this tick
     * keeps its motion.
     */
    static void capture(ServerSubLevel ship) {
        // Stored as a copy, so the history keeps this tick's pose whatever happens later to the
        // ship's.
        Pose3d pose = new Pose3d(ship.logicalPose());
        History history = HISTORY.get(ship.getUniqueId());
        if (history == null) {
            // The first sighting: previous equals current, so there is no motion yet.
            HISTORY.put(ship.getUniqueId(), new History(pose, pose));
            return;
        }
        // Comparison is exact with no tolerance; the smallest change in position or orientation
        // starts a new segment.
        if (history.current.position().distanceSquared(pose.position()) > 0
            || !history.current.orientation().equals(pose.orientation())) {
            history.previous = history.current;
            history.current = pose;
            // A new segment ends the seeded arrival, so evaluate stops excusing the arrival plane.
            history.arrivalPoint = null;
            history.arrivalNormal = null;
        }
    }

    /**
     * A seeded history for a ship that has just arrived through a portal: its last motion segment
     * is the mapped displacement, and the mapped plane is the one it came out of, so that segment
     * is not taken for an entry into a portal lying in that plane.
     */
    static void seedArrival(ServerSubLevel arrived, Vec3 displacement, Vec3 planePoint, Vec3 planeNormal, long tick) {
        Pose3d current = new Pose3d(arrived.logicalPose());
        // Only the position is shifted back. For example, arriving at (10, 64, 0) with
        // displacement (0, 0, 2) gives a previous pose at (10, 64, -2) with the same orientation.
        Pose3d previous = new Pose3d(current);
        previous.position().sub(displacement.x, displacement.y, displacement.z);
        History history = new History(previous, current);
        history.arrivalPoint = planePoint;
        // Normalized so the dot products in evaluate measure blocks.
        history.arrivalNormal = planeNormal.normalize();
        HISTORY.put(arrived.getUniqueId(), history);
    }

    /** The ship's world bounds over its last motion segment, or null before its first capture. */
    @Nullable
    static AABB sweptBounds(ServerSubLevel ship) {
        History history = HISTORY.get(ship.getUniqueId());
        if (history == null) {
            return null;
        }
        BoundingBox3dc box = ship.boundingBox();
        AABB now = new AABB(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ());
        // back = previous − current. A ship that moved +3 on x gets its box grown 3 blocks toward
        // −x. Rotation during the segment is not included.
        Vec3 back = toVec3(history.previous).subtract(toVec3(history.current));
        return now.minmax(now.move(back));
    }

    /** The non-air blocks of the ship's loaded plot chunks, in plot space; read once per tick. */
    static List<BlockPos> blocks(ServerSubLevel ship, long gameTime) {
        History history = HISTORY.get(ship.getUniqueId());
        // The cache is for one game time only. A ship with no history is rescanned on every call
        // and never cached.
        if (history != null && history.blocksTick == gameTime) {
            return history.blocks;
        }
        List<BlockPos> blocks = new ArrayList<>();
        for (PlotChunkHolder holder : ship.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            if (chunk == null) {
                continue;
            }
            ChunkPos chunkPos = chunk.getPos();
            LevelChunkSection[] sections = chunk.getSections();
            for (int i = 0; i < sections.length; i++) {
                LevelChunkSection section = sections[i];
                // Sections that are missing or all air are skipped without a per-block scan.
                if (section == null || section.hasOnlyAir()) {
                    continue;
                }
                // Section index to the block Y of the section's bottom. Section Y −4 gives block Y
                // −64.
                int baseY = chunk.getSectionYFromSectionIndex(i) << 4;
                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            if (!section.getBlockState(x, y, z).isAir()) {
                                blocks.add(new BlockPos(chunkPos.getMinBlockX() + x, baseY + y, chunkPos.getMinBlockZ() + z));
                            }
                        }
                    }
                }
            }
        }
        if (history != null) {
            history.blocks = blocks;
            history.blocksTick = gameTime;
        }
        return blocks;
    }

    static State evaluate(ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal, double margin) {
        History history = HISTORY.get(ship.getUniqueId());
        if (history == null || blocks.isEmpty()) {
            return State.EMPTY;
        }
        Opening opening = new Opening(portal, normal, margin);
        // The arrival plane matches when it lies within 1e-3 of the opening's plane and the
        // normals are parallel either way (|dot| > 0.999, within about 2.6°). Sweeps are then
        // ignored, so leaving that plane is not taken as an entry.
        boolean fromArrivalPlane = history.arrivalPoint != null
            && Math.abs(history.arrivalPoint.subtract(opening.origin).dot(history.arrivalNormal)) < 1.0e-3
            && Math.abs(history.arrivalNormal.dot(normal)) > 0.999;
        double max = Double.NEGATIVE_INFINITY;
        boolean anyBefore = false;
        boolean anyPast = false;
        boolean startedBefore = false;
        boolean towardDestination = false;
        boolean towardSource = false;
        double motion = 0;
        for (BlockPos pos : blocks) {
            Vec3 local = Vec3.atCenterOf(pos);
            Vec3 now = history.current.transformPosition(local);
            Vec3 before = history.previous.transformPosition(local);
            double dNow = opening.distance(now);
            double dBefore = opening.distance(before);
            max = Math.max(max, dNow);
            // A block counts as past only when it is more than margin beyond the plane.
            // startedBefore below uses the same cut on the old position.
            if (dNow > margin) {
                anyPast = true;
            } else {
                anyBefore = true;
            }
            startedBefore |= dBefore <= margin;
            // Summed here and then averaged over blocks. Under pure translation every block adds
            // the same value, while a turn in place can average near zero.
            motion += dNow - dBefore;
            if (!fromArrivalPlane && opening.sweptThrough(before, now)) {
                // sweptThrough needs the sign to change, so dNow and dBefore differ here and the
                // direction is always defined.
                if (dNow > dBefore) {
                    towardDestination = true;
                } else {
                    towardSource = true;
                }
            }
        }
        motion /= blocks.size();
        Phase phase = !anyPast ? Phase.APPROACHING : anyBefore ? Phase.STRADDLING : Phase.CROSSED;
        Direction swept = towardDestination ? Direction.TOWARD_DESTINATION
            : towardSource ? Direction.TOWARD_SOURCE : Direction.NONE;
        // A mean motion within ±STILL (1e-4 blocks per segment) reads as NONE.
        Direction current = motion > STILL ? Direction.TOWARD_DESTINATION
            : motion < -STILL ? Direction.TOWARD_SOURCE : Direction.NONE;
        return new State(phase, swept != Direction.NONE, swept, current, max, startedBefore);
    }

    /**
     * Whether some block centre, moved on from where it is now by {@code segments} of the last
     * motion segment, passes through the opening into the destination side.
     */
    static boolean willEnter(ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal,
                             double margin, double segments) {
        History history = HISTORY.get(ship.getUniqueId());
        if (history == null) {
            return false;
        }
        Opening opening = new Opening(portal, normal, margin);
        // segments scales the last segment: 0.5 looks half a segment ahead, 2 looks two segments
        // ahead.
        Vec3 ahead = motion(history).scale(segments);
        for (BlockPos pos : blocks) {
            Vec3 now = history.current.transformPosition(Vec3.atCenterOf(pos));
            Vec3 next = now.add(ahead);
            // Only passes with growing distance count, that is into the destination side; leaving
            // through the opening does not.
            if (opening.distance(next) > opening.distance(now) && opening.sweptThrough(now, next)) {
                return true;
            }
        }
        return false;
    }

    /** Whether every block centre within half a block of the plane lies inside the opening. */
    static boolean straddlesInsideAperture(ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal,
                                           double margin) {
        History history = HISTORY.get(ship.getUniqueId());
        if (history == null) {
            return false;
        }
        Opening opening = new Opening(portal, normal, margin);
        // With no blocks, or none within half a block of the plane, this returns true.
        for (BlockPos pos : blocks) {
            Vec3 now = history.current.transformPosition(Vec3.atCenterOf(pos));
            if (Math.abs(opening.distance(now)) <= 0.5 && !opening.inside(now)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The ship's deepest contact with the portal's frame (solid blocks around the opening and the
     * portal's rim bars): the overlap depth when positive, the gap when negative, negative
     * infinity when nothing of the frame is within {@link #CONTACT_RANGE}.
     */
    static double frameContact(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal, Vec3 normal) {
        // The floor of −CONTACT_RANGE means gaps up to 0.25 are reported; anything further reads
        // as negative infinity.
        return contact(level, ship, blocks, portal, normal, Vec3.ZERO, true, -CONTACT_RANGE, null);
    }

    /** The deepest frame contact at the poses along the next {@code segments} of motion. */
    static double frameContactAhead(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal,
                                    Vec3 normal, double segments) {
        History history = HISTORY.get(ship.getUniqueId());
        if (history == null) {
            return Double.NEGATIVE_INFINITY;
        }
        Vec3 ahead = motion(history).scale(segments);
        double deepest = Double.NEGATIVE_INFINITY;
        // Samples at 1/4, 2/4, 3/4 and 4/4 of the look-ahead. The current pose (step 0) is left to
        // frameContact.
        for (int step = 1; step <= AHEAD_STEPS; step++) {
            deepest = Math.max(deepest, contact(level, ship, blocks, portal, normal,
                ahead.scale((double) step / AHEAD_STEPS), true, -CONTACT_RANGE, null));
        }
        return deepest;
    }

    /**
     * The frame blocks of the level (rim bars are not blocks) the ship overlaps deeper than
     * {@code -margin}, each with its depth in {@code out}; returns the deepest of them.
     */
    static double frameOverlaps(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal,
                                Vec3 normal, double margin, Map<BlockPos, Double> out) {
        // Rims are left out because they have no cell to record in out. Depths above −margin are
        // kept, so gaps smaller than margin are included.
        return contact(level, ship, blocks, portal, normal, Vec3.ZERO, false, -margin, out);
    }

    private static double contact(ServerLevel level, ServerSubLevel ship, List<BlockPos> blocks, Portal portal,
                                  Vec3 normal, Vec3 offset, boolean withRims, double floor,
                                  @Nullable Map<BlockPos, Double> out) {
        History history = HISTORY.get(ship.getUniqueId());
        if (history == null || blocks.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        // Margin 0: the frame is found around the exact opening, whatever margin the caller uses
        // elsewhere.
        Opening opening = new Opening(portal, normal, 0);
        List<IPPortalRims.Bar> frame = new ArrayList<>();
        List<BlockPos> frameCells = new ArrayList<>();
        AABB region = opening.frameRegion();
        for (BlockPos cell : BlockPos.betweenClosed(
            BlockPos.containing(region.minX, region.minY, region.minZ),
            BlockPos.containing(region.maxX, region.maxY, region.maxZ))) {
            Vec3 centre = Vec3.atCenterOf(cell);
            // A frame cell must lie within FRAME_REACH of the plane, outside the opening, within
            // FRAME_REACH of its edge, be loaded and have a collision shape. isLoaded is checked
            // before the block state is read.
            if (Math.abs(opening.distance(centre)) > FRAME_REACH || opening.inside(centre)
                || !opening.nearEdge(centre) || !level.isLoaded(cell)
                || level.getBlockState(cell).getCollisionShape(level, cell).isEmpty()) {
                continue;
            }
            // Each cell is tested as a full cube, not by its actual collision shape.
            frame.add(box(new AABB(cell)));
            frameCells.add(cell.immutable());
        }
        if (withRims) {
            for (IPPortalRims.Bar bar : IPPortalRims.bars(portal)) {
                frame.add(bar);
                // null keeps frameCells aligned by index with frame and marks rims, which never go
                // into out.
                frameCells.add(null);
            }
        }
        if (frame.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        Pose3dc pose = history.current;
        // only blocks near the frame can touch it
        AABB reach = region.inflate(1.0 - floor);
        double deepest = Double.NEGATIVE_INFINITY;
        for (BlockPos pos : blocks) {
            Vec3 local = Vec3.atCenterOf(pos);
            Vec3 centre = pose.transformPosition(local).add(offset);
            if (!reach.contains(centre)) {
                continue;
            }
            Vec3[] axes = new Vec3[3];
            double[] halves = new double[3];
            for (int i = 0; i < 3; i++) {
                // Each axis is the image of a unit step under the pose, so a scaled pose scales
                // the half-lengths; an unscaled one gives 0.5.
                Vec3 edge = pose.transformPosition(local.add(i == 0 ? 1 : 0, i == 1 ? 1 : 0, i == 2 ? 1 : 0))
                    .add(offset).subtract(centre);
                halves[i] = edge.length() * 0.5;
                axes[i] = edge.normalize();
            }
            IPPortalRims.Bar block = new IPPortalRims.Bar(centre, axes, halves);
            for (int i = 0; i < frame.size(); i++) {
                IPPortalRims.Bar other = frame.get(i);
                // A bounding-sphere test. If the centres are further apart than both radii plus
                // the allowed gap, the depth cannot beat floor. A unit cube's radius is about
                // 0.866.
                if (centre.distanceTo(other.center()) > radius(block) + radius(other) - floor) {
                    continue;
                }
                double depth = -separation(block, other);
                if (depth <= floor) {
                    continue;
                }
                deepest = Math.max(deepest, depth);
                BlockPos cell = frameCells.get(i);
                if (out != null && cell != null) {
                    // A cell touched by several ship blocks keeps its deepest depth.
                    out.merge(cell, depth, Math::max);
                }
            }
        }
        return deepest;
    }

    private static Vec3 motion(History history) {
        return toVec3(history.current).subtract(toVec3(history.previous));
    }

    private static Vec3 toVec3(Pose3dc pose) {
        return new Vec3(pose.position().x(), pose.position().y(), pose.position().z());
    }

    /** A portal's opening against a crossing direction. */
    private static final class Opening {
        final Vec3 origin;
        final Vec3 normal;
        final Vec3 axisW;
        final Vec3 axisH;
        final double halfW;
        final double halfH;

        /**
         * inside and nearEdge measure from origin, so origin is taken as the opening's centre.
         */
        Opening(Portal portal, Vec3 normal, double margin) {
            this.origin = portal.getOriginPos();
            this.normal = normal.normalize();
            this.axisW = portal.getAxisW().normalize();
            this.axisH = portal.getAxisH().normalize();
            // margin grows the opening on both sides of both axes. Width 3 with margin 0.1 gives
            // halfW 1.6.
            this.halfW = portal.getWidth() * 0.5 + margin;
            this.halfH = portal.getHeight() * 0.5 + margin;
        }

        double distance(Vec3 point) {
            return point.subtract(origin).dot(normal);
        }

        boolean inside(Vec3 point) {
            Vec3 rel = point.subtract(origin);
            return Math.abs(rel.dot(axisW)) <= halfW && Math.abs(rel.dot(axisH)) <= halfH;
        }

        boolean nearEdge(Vec3 point) {
            Vec3 rel = point.subtract(origin);
            return Math.abs(rel.dot(axisW)) <= halfW + FRAME_REACH && Math.abs(rel.dot(axisH)) <= halfH + FRAME_REACH;
        }

        /** Whether the segment crosses the plane at a point inside the opening. */
        boolean sweptThrough(Vec3 from, Vec3 to) {
            double a = distance(from);
            double b = distance(to);
            // A point exactly on the plane counts as not past, so a move from 0 to a positive
            // distance counts as a crossing.
            if ((a > 0) == (b > 0)) {
                return false;
            }
            // The point where the segment meets the plane, at t = a / (a − b). a = 0.3 and b =
            // −0.1 give t = 0.75.
            return inside(from.lerp(to, a / (a - b)));
        }

        /** The box holding the frame: the opening grown by the frame's reach on every side. */
        AABB frameRegion() {
            // The axis-aligned box around the 8 corners of the tilted slab, which is thick
            // FRAME_REACH on each side of the plane.
            AABB region = null;
            for (int i = 0; i < 8; i++) {
                Vec3 corner = origin
                    .add(axisW.scale(((i & 1) == 0 ? -1 : 1) * (halfW + FRAME_REACH)))
                    .add(axisH.scale(((i & 2) == 0 ? -1 : 1) * (halfH + FRAME_REACH)))
                    .add(normal.scale(((i & 4) == 0 ? -1 : 1) * FRAME_REACH));
                AABB point = new AABB(corner, corner);
                region = region == null ? point : region.minmax(point);
            }
            return region;
        }
    }

    /**
     * Shared by every frame box built by box(); it must not be changed.
     */
    private static final Vec3[] WORLD_AXES = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};

    private static IPPortalRims.Bar box(AABB box) {
        return new IPPortalRims.Bar(box.getCenter(), WORLD_AXES,
            new double[]{box.getXsize() * 0.5, box.getYsize() * 0.5, box.getZsize() * 0.5});
    }

    private static double radius(IPPortalRims.Bar box) {
        double[] h = box.halves();
        return Math.sqrt(h[0] * h[0] + h[1] * h[1] + h[2] * h[2]);
    }

    /**
     * The largest gap between two oriented boxes along any of their face axes: positive when they
     * are apart, minus the overlap depth when they overlap.
     */
    private static double separation(IPPortalRims.Bar a, IPPortalRims.Bar b) {
        Vec3 between = b.center().subtract(a.center());
        double largest = Double.NEGATIVE_INFINITY;
        // The largest value over the six axes wins, so the result is negative only when the boxes
        // overlap along every one of them.
        for (Vec3[] set : new Vec3[][]{a.axes(), b.axes()}) {
            for (Vec3 axis : set) {
                largest = Math.max(largest, Math.abs(between.dot(axis)) - a.support(axis) - b.support(axis));
            }
        }
        return largest;
    }
}
