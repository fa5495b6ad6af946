package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;

/**
 * The half-spaces a straddling ship is cut by, and per-block questions about them: which blocks
 * are removed on the source side, and which blocks of the far half show at the destination.
 */
public final class IPStraddleCut {
    
    private IPStraddleCut() {
    }
    
    /**
     * Classify a block against the local-frame keep planes.
     *
     * @return the planes crossing the block, or {@link #CUT} when some plane removes all of it,
     *     or {@code null} when no plane crosses it.
     */
    @Nullable
    public static List<double[]> classify(List<double[]> localPlanes, BlockPos pos) {
        List<double[]> crossing = null;
        for (double[] plane : localPlanes) {
            // signed distance from the plane to the box centre, against the box's support radius
            // along the normal: the whole box is removed exactly when even its best corner is out,
            // and untouched when even its worst corner is in
            double s = plane[0] * (pos.getX() + 0.5) + plane[1] * (pos.getY() + 0.5)
                + plane[2] * (pos.getZ() + 0.5) + plane[3];
            double support = 0.5 * (Math.abs(plane[0]) + Math.abs(plane[1]) + Math.abs(plane[2]));
            // Fully removed wins at once: one plane that removes the block gives CUT, even if
            // earlier planes only cross it.
            if (s + support <= TOUCH) {
                return CUT;
            }
            // A block that only grazes a plane within TOUCH is not listed, so faces that lie on
            // the plane are not trimmed.
            if (s - support < -TOUCH) {
                if (crossing == null) {
                    crossing = new ArrayList<>(1);
                }
                crossing.add(plane);
            }
        }
        // null means untouched and CUT (the shared empty list) means removed; callers must check
        // identity against CUT before treating an empty result as "no planes".
        return crossing;
    }
    
    public static final List<double[]> CUT = List.of();
    
    private static final double TOUCH = 1e-4;
    
    /**
     * Trim a block's box, given relative to {@code pos}, in place against the local keep planes.
     *
     * @return false when nothing of the box is kept
     */
    public static boolean trimBox(double[] min, double[] max, BlockPos pos, List<double[]> planes) {
        for (double[] plane : planes) {
            // d moves the plane into the block's relative frame so min and max can be tested as
            // given.
            double d = plane[3] + plane[0] * pos.getX() + plane[1] * pos.getY() + plane[2] * pos.getZ();
            // the axis the plane's normal leans on most
            int axis = 0;
            for (int i = 1; i < 3; i++) {
                if (Math.abs(plane[i]) > Math.abs(plane[axis])) {
                    axis = i;
                }
            }
            double n = plane[axis];
            // Below 0.7 no axis dominates and clipping one axis would cut a slanted slab badly, so
            // such a plane only removes boxes it removes entirely.
            if (Math.abs(n) < 0.7) {
                // an oblique plane: drop the box only when none of its corners is kept
                boolean anyKept = false;
                for (int i = 0; i < 8 && !anyKept; i++) {
                    double x = (i & 1) == 0 ? min[0] : max[0];
                    double y = (i & 2) == 0 ? min[1] : max[1];
                    double z = (i & 4) == 0 ? min[2] : max[2];
                    anyKept = plane[0] * x + plane[1] * y + plane[2] * z + d > TOUCH;
                }
                if (!anyKept) {
                    return false;
                }
                continue;
            }
            // cut the extent along `axis` at the plane, the other two coordinates at their middle
            double lateral = d;
            for (int i = 0; i < 3; i++) {
                if (i != axis) {
                    lateral += plane[i] * 0.5 * (min[i] + max[i]);
                }
            }
            double t = -lateral / n;
            // A positive normal component keeps the larger side, so the lower bound rises; a
            // negative one lowers the upper bound.
            if (n > 0) {
                min[axis] = Math.max(min[axis], t);
            }
            else {
                max[axis] = Math.min(max[axis], t);
            }
            // A box thinner than TOUCH after the cut counts as fully removed.
            if (max[axis] - min[axis] < TOUCH) {
                return false;
            }
        }
        return true;
    }
    
    /** The ship occupying the chunk at a position in a level's sub-level container, if any. */
    @Nullable
    public static SubLevel shipAt(Level level, BlockPos pos) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return null;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        return plot == null ? null : plot.getSubLevel();
    }
    
    /**
     * A world plane (a point on it and its normal) carried into {@code pose}'s local frame as
     * {@code {n.x, n.y, n.z, d}}; a point x is kept where {@code n . x + d > 0}.
     */
    public static double[] toLocal(Pose3dc pose, Vec3 point, Vec3 normal) {
        // Only the rotation is inverted for the normal; the point goes through the full inverse
        // pose, so d is in the ship's local frame.
        Vector3d n = pose.orientation().transformInverse(new Vector3d(normal.x, normal.y, normal.z));
        Vec3 p = pose.transformPositionInverse(point);
        return new double[]{n.x, n.y, n.z, -(n.x * p.x + n.y * p.y + n.z * p.z)};
    }
    
    /**
     * The keep planes of every session that cuts {@code ship}, in its local frame. Empty when
     * nothing of the ship is cut away.
     */
    public static List<double[]> sourceLocalPlanes(Level level, SubLevel ship, Pose3dc pose) {
        List<double[]> planes = level.isClientSide()
            ? IPStraddleClientSessions.keepPlanesOf(ship)
            : serverKeepPlanes(level, ship);
        if (planes.isEmpty()) {
            return List.of();
        }
        List<double[]> local = new ArrayList<>(planes.size());
        for (double[] plane : planes) {
            // Server and client planes are stored as {point, normal}, six values; each becomes the
            // four-value local form here.
            local.add(toLocal(pose, new Vec3(plane[0], plane[1], plane[2]), new Vec3(plane[3], plane[4], plane[5])));
        }
        return local;
    }
    
    /** Whether any session cuts ships in {@code level}; the client only knows whether it has any session. */
    public static boolean anyFrom(Level level) {
        return level.isClientSide()
            ? !IPStraddleClientSessions.isEmpty()
            : IPStraddleSessions.anyFrom(level);
    }
    
    /**
     * Is the block at {@code pos} part of a ship in {@code level} and wholly on the removed side
     * of one of its keep planes?
     */
    public static boolean isCutAway(Level level, BlockPos pos) {
        // Fast exit when no session cuts this level, before any plot lookup.
        if (level.isClientSide() ? IPStraddleClientSessions.isEmpty() : !IPStraddleSessions.anyFrom(level)) {
            return false;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        LevelPlot plot = container.getPlot(new ChunkPos(pos));
        if (plot == null) {
            return false;
        }
        SubLevel ship = plot.getSubLevel();
        if (ship == null) {
            return false;
        }
        List<double[]> planes = level.isClientSide()
            ? IPStraddleClientSessions.keepPlanesOf(ship)
            : serverKeepPlanes(level, ship);
        if (planes.isEmpty()) {
            return false;
        }
        Pose3dc pose = ship.logicalPose();
        Vec3 center = pose.transformPosition(Vec3.atCenterOf(pos));
        for (double[] plane : planes) {
            // The support is measured with the normal in local axes because the block is a unit
            // cube there, not in world axes.
            Vector3d local = pose.orientation().transformInverse(new Vector3d(plane[3], plane[4], plane[5]));
            double support = 0.5 * (Math.abs(local.x) + Math.abs(local.y) + Math.abs(local.z));
            double distance = plane[3] * (center.x - plane[0]) + plane[4] * (center.y - plane[1])
                + plane[5] * (center.z - plane[2]);
            if (distance + support <= TOUCH) {
                return true;
            }
        }
        return false;
    }
    
    // ============ the far halves, projected into the destination ============
    
    /**
     * A ship's far half as seen from its destination: the ship, the portal mapping, the keep
     * plane mapped into the destination, and the portal's id.
     */
    public record Projection(
        SubLevel ship,
        IPPortalIsometry isometry,
        /** A point of the keep plane and its normal, mapped into the destination. */
        Vec3 keepPoint,
        Vec3 keepNormal,
        java.util.UUID portal
    ) {
        public AABB mappedBounds() {
            BoundingBox3dc box = ship.boundingBox();
            double minX = Double.POSITIVE_INFINITY, minY = minX, minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
            for (int i = 0; i < 8; i++) {
                Vec3 corner = isometry.mapPoint(new Vec3(
                    (i & 1) == 0 ? box.minX() : box.maxX(),
                    (i & 2) == 0 ? box.minY() : box.maxY(),
                    (i & 4) == 0 ? box.minZ() : box.maxZ()));
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                minZ = Math.min(minZ, corner.z);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
                maxZ = Math.max(maxZ, corner.z);
            }
            return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        }
        
        /** The keep plane as {@link #classify} consumes it, in the destination view {@code mappedPose}. */
        public double[] localPlane(Pose3dc mappedPose) {
            return toLocal(mappedPose, keepPoint, keepNormal);
        }
        
        /** Is this block of the destination view on the kept side? */
        public boolean keepsBlock(Pose3dc mappedPose, BlockPos pos) {
            // Tested at the block centre with the same support rule as classify: kept unless the
            // whole block lies on the removed side.
            Vec3 center = mappedPose.transformPosition(Vec3.atCenterOf(pos));
            Vector3d local = mappedPose.orientation().transformInverse(
                new Vector3d(keepNormal.x, keepNormal.y, keepNormal.z));
            double support = 0.5 * (Math.abs(local.x) + Math.abs(local.y) + Math.abs(local.z));
            return keepNormal.dot(center.subtract(keepPoint)) + support > TOUCH;
        }
    }
    
    /**
     * The far halves projected into {@code level}: on the client from its mirrored sessions, on
     * the server from the live sessions leading into {@code level} from another level.
     */
    public static List<Projection> projectionsInto(Level level) {
        if (level.isClientSide()) {
            return IPStraddleClientSessions.projectionsInto(level);
        }
        List<Projection> projections = new ArrayList<>(1);
        IPStraddleSessions.forEach(session -> {
            // Sessions within one level give no projection; their ship is already there.
            if (session.dest != level || session.source == level || session.ship.isRemoved()) {
                return;
            }
            projections.add(new Projection(
                session.ship,
                session.isometry,
                session.isometry.mapPoint(session.origin),
                session.isometry.mapVec(session.normal),
                session.portal.getUUID()));
        });
        return projections;
    }
    
    /** The projection of {@code ship} into {@code level}, or null when the ship lives there or isn't projected there. */
    @Nullable
    public static Projection projectionOf(Level level, SubLevel ship) {
        // A ship in its own level is never its own projection, even when a session maps it back
        // into that level.
        if (ship.getLevel() == level) {
            return null;
        }
        for (Projection projection : projectionsInto(level)) {
            if (projection.ship() == ship) {
                return projection;
            }
        }
        return null;
    }
    
    /**
     * The first projection into {@code entity}'s level whose mapped bounds, grown by a block,
     * hold the point just below the entity's feet.
     */
    @Nullable
    public static Projection farHalfNear(Entity entity) {
        List<Projection> projections = projectionsInto(entity.level());
        if (projections.isEmpty()) {
            return null;
        }
        // The point 0.2 below the feet finds a far half the entity stands on; bounds grown by a
        // block allow for edge contact.
        Vec3 feet = entity.position().subtract(0, 0.2, 0);
        for (Projection projection : projections) {
            if (projection.mappedBounds().inflate(1.0).contains(feet)) {
                return projection;
            }
        }
        return null;
    }
    
    /**
     * The first non-air, kept block of a projected far half found {@code depth} below
     * {@code entity}'s feet, if any.
     */
    @Nullable
    public static BlockState farHalfBlockUnder(Entity entity, double depth) {
        List<Projection> projections = projectionsInto(entity.level());
        if (projections.isEmpty()) {
            return null;
        }
        Vec3 feet = entity.position().subtract(0, depth, 0);
        for (Projection projection : projections) {
            // Only projections whose bounds, grown by half a block, hold the sampled point are
            // searched; the first kept non-air block wins, in projection order.
            if (!projection.mappedBounds().inflate(0.5).contains(feet)) {
                continue;
            }
            Pose3dc mapped = projection.isometry().mapPose(projection.ship().logicalPose());
            // The point is carried back through the mapped pose into ship-local block coordinates,
            // which the ship's own level is then read at.
            BlockPos pos = BlockPos.containing(mapped.transformPositionInverse(feet));
            if (!projection.keepsBlock(mapped, pos)) {
                continue; // the block is on the removed side
            }
            BlockState state = projection.ship().getLevel().getBlockState(pos);
            if (!state.isAir()) {
                return state;
            }
        }
        return null;
    }
    
    private static List<double[]> serverKeepPlanes(Level level, SubLevel ship) {
        List<double[]> planes = new ArrayList<>(1);
        IPStraddleSessions.forEach(session -> {
            if (session.source == level && session.ship == ship) {
                // The stored normal is negated, so the kept side is the one behind the session's
                // portal normal.
                planes.add(new double[]{
                    session.origin.x, session.origin.y, session.origin.z,
                    -session.normal.x, -session.normal.y, -session.normal.z});
            }
        });
        return planes;
    }
}
