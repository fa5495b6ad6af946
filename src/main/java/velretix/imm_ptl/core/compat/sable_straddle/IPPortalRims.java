package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import garleto.rapier.RapierExt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3d;
import org.joml.Quaterniond;
import org.slf4j.Logger;

import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * Physics rims around ship portals: a collider frame placed on each wanted portal in the level's
 * Rapier scene. Rims follow their portal, are dropped when the portal is removed, resized or no
 * longer needed, and can be disabled for individual let-through ships.
 */
final class IPPortalRims {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Width of the rim bars around the portal edge. */
    private static final double WIDTH = 0.25;

    /** Half the rim's depth along the portal normal. */
    private static final double HALF_THICKNESS = 0.5;

    /** Ticks a rim survives after it was last needed; also how long a portal stays without a rim. */
    private static final long KEEP_TICKS = 100L;

    /** Enabled unless the system property {@code ip_aeronautics.portalRims} is {@code false}. */
    private static final boolean ENABLED =
        !"false".equalsIgnoreCase(System.getProperty("ip_aeronautics.portalRims"));

    private static final class Rim {
        final Portal portal;
        final ServerLevel level;
        final PhysicsPipeline pipeline;
        final long scene;
        final int id;
        final double dim0, dim1;
        long neededTick;
        @Nullable Vec3 origin, dir0, dir1; //the placement the rim was last posed at

        Rim(Portal portal, ServerLevel level, PhysicsPipeline pipeline, long scene, int id) {
            this.portal = portal;
            this.level = level;
            this.pipeline = pipeline;
            this.scene = scene;
            this.id = id;
            this.dim0 = portal.getWidth();
            this.dim1 = portal.getHeight();
        }
    }

    private static final Map<UUID, Rim> RIMS = new HashMap<>();

    //portal uuid -> tick until which no rim is attempted for it
    private static final Map<UUID, Long> NO_RIM = new HashMap<>();

    private IPPortalRims() {
    }

    /**
     * Breakable portals and global portals never get a rim, whatever the ship check says.
     */
    static boolean wants(Portal portal) {
        return ENABLED && !(portal instanceof BreakablePortalEntity)
            && !portal.getIsGlobal()
            && IPStraddleController.isShipPortal(portal);
    }

    /** Marks the portal's rim as needed this tick, creating the rim if there is none yet. */
    static void need(ServerLevel level, Portal portal, long tick) {
        if (!wants(portal)) {
            return;
        }
        Rim existing = RIMS.get(portal.getUUID());
        if (existing != null) {
            existing.neededTick = tick;
            return;
        }
        //a portal occupying the same opening as one that already has a rim gets none of its own
        if (sharesOpening(portal)) {
            return;
        }
        Long barredUntil = NO_RIM.get(portal.getUUID());
        if (barredUntil != null && tick < barredUntil) {
            return;
        }
        String noRim = noRimReason(level, portal);
        if (noRim != null) {
            // A failed check bars the portal for KEEP_TICKS, so the terrain is not sampled again
            // on every tick.
            NO_RIM.put(portal.getUUID(), tick + KEEP_TICKS);
            LOGGER.debug("[IPStraddle] no rim for portal {}: {}", portal.getUUID(), noRim);
            return;
        }
        PhysicsPipeline pipeline = pipelineOf(level);
        long scene = RapierExt.sceneHandle(level);
        // Without a pipeline or scene the attempt is not barred, so it is tried again on the next
        // call.
        if (pipeline == null || scene == 0L) {
            return;
        }
        int id = RapierExt.createPortalRim(scene, portal.getWidth(), portal.getHeight(), WIDTH, HALF_THICKNESS);
        if (id == -1) {
            LOGGER.warn("[IPStraddle] no rim for portal {} ({} x {})",
                portal.getUUID(), portal.getWidth(), portal.getHeight());
            return;
        }
        Rim rim = new Rim(portal, level, pipeline, scene, id);
        rim.neededTick = tick;
        place(rim);
        //ships already let through must not collide with the new rim either
        for (ServerSubLevel ship : LET_THROUGH.values()) {
            if (ship.getLevel() == level) {
                RapierExt.setBodyPairExclusion(scene, id, ship.getRuntimeId(), true);
            }
        }
        RIMS.put(portal.getUUID(), rim);
        LOGGER.debug("[IPStraddle] rim {} around portal {} ({} x {})",
            id, portal.getUUID(), rim.dim0, rim.dim1);
    }

    /** Drops stale rims (dead scene, removed, unneeded, unwanted or resized portal) and re-places
     * rims whose portal has moved. */
    static void tick(long tick) {
        // Expired bars are cleared first, so a portal can be checked again as soon as its window
        // ends.
        NO_RIM.values().removeIf(until -> tick >= until);
        Iterator<Rim> it = RIMS.values().iterator();
        while (it.hasNext()) {
            Rim rim = it.next();
            // When the level's scene or pipeline has been replaced, the rim's id belongs to a dead
            // scene and is only forgotten, never removed natively.
            if (!isLive(rim)) {
                it.remove();
                continue;
            }
            if (rim.portal.isRemoved()
                || tick - rim.neededTick > KEEP_TICKS
                || !wants(rim.portal)
                || rim.portal.getWidth() != rim.dim0
                || rim.portal.getHeight() != rim.dim1) {
                RapierExt.removePortalRim(rim.scene, rim.id);
                it.remove();
                continue;
            }
            // Comparing Vec3s is exact; any change in origin or axes re-poses the rim, and a null
            // record never compares equal.
            if (!rim.portal.getOriginPos().equals(rim.origin)
                || !rim.portal.getAxisW().equals(rim.dir0)
                || !rim.portal.getAxisH().equals(rim.dir1)) {
                place(rim);
            }
        }
    }

    //ships that pass through every rim in their level
    private static final Map<UUID, ServerSubLevel> LET_THROUGH = new HashMap<>();

    /** Turns collision between the ship and all live rims in its level off or back on. Does nothing
     * if the ship's state does not change. */
    static void setLetThrough(ServerSubLevel ship, boolean on) {
        if (on
            ? LET_THROUGH.put(ship.getUniqueId(), ship) != null
            : LET_THROUGH.remove(ship.getUniqueId()) == null) {
            return;
        }
        for (Rim rim : RIMS.values()) {
            if (rim.level == ship.getLevel() && isLive(rim)) {
                RapierExt.setBodyPairExclusion(rim.scene, rim.id, ship.getRuntimeId(), on);
            }
        }
    }

    /** Keeps only the let-through ships whose ids are in {@code live}. */
    static void retainLetThrough(Set<UUID> live) {
        // Only the map is trimmed; exclusions for dropped ships are not switched back off in the
        // scene.
        LET_THROUGH.keySet().retainAll(live);
    }

    /** Remove every rim. */
    static void clearAll() {
        for (Rim rim : RIMS.values()) {
            if (isLive(rim)) {
                RapierExt.removePortalRim(rim.scene, rim.id);
            }
        }
        RIMS.clear();
    }

    /** Forgets all state without touching the physics scenes. */
    static void reset() {
        RIMS.clear();
        LET_THROUGH.clear();
        NO_RIM.clear();
    }

    private static boolean isLive(Rim rim) {
        return pipelineOf(rim.level) == rim.pipeline
            && RapierExt.sceneHandle(rim.level) == rim.scene;
    }

    /** The rim's four bars as oriented boxes, for a portal that has a rim or shares one's opening;
     * empty otherwise. */
    static List<Bar> bars(Portal portal) {
        // A portal sharing an opening that already has a rim reports the same bars, even though it
        // has no rim of its own.
        if (!RIMS.containsKey(portal.getUUID()) && !sharesOpening(portal)) {
            return List.of();
        }
        Vec3 origin = portal.getOriginPos();
        Vec3 w = portal.getAxisW().normalize();
        Vec3 h = portal.getAxisH().normalize();
        Vec3 n = portal.getNormal().normalize();
        double halfW = portal.getWidth() * 0.5;
        double halfH = portal.getHeight() * 0.5;
        // The axis order width, normal, height must match the order of the half extents in each
        // bar.
        Vec3[] axes = {w, n, h};
        final double side = WIDTH / 2;
        return List.of(
            new Bar(origin.add(w.scale(halfW + side)), axes, new double[]{side, HALF_THICKNESS, halfH + WIDTH}),
            new Bar(origin.add(w.scale(-halfW - side)), axes, new double[]{side, HALF_THICKNESS, halfH + WIDTH}),
            new Bar(origin.add(h.scale(halfH + side)), axes, new double[]{halfW, HALF_THICKNESS, side}),
            new Bar(origin.add(h.scale(-halfH - side)), axes, new double[]{halfW, HALF_THICKNESS, side}));
    }

    /**
     * True when another portal with a rim occupies the same opening: same level, coincident origin,
     * parallel plane, same size and aligned width axis. Skips {@code of} itself.
     */
    private static boolean sharesOpening(Portal of) {
        for (Rim rim : RIMS.values()) {
            Portal other = rim.portal;
            if (other == of || other.level() != of.level()) {
                continue;
            }
            // Tolerances allow for float noise. Width axes may be opposite, as for a portal and
            // its reverse.
            boolean coincident = other.getOriginPos().distanceToSqr(of.getOriginPos()) < 1.0e-8
                && Math.abs(other.getNormal().dot(of.getNormal())) > 0.999999
                && Math.abs(other.getWidth() - of.getWidth()) < 1.0e-6
                && Math.abs(other.getHeight() - of.getHeight()) < 1.0e-6
                && Math.abs(Math.abs(other.getAxisW().dot(of.getAxisW())) - 1.0) < 1.0e-6;
            if (coincident) {
                return true;
            }
        }
        return false;
    }

    /** Why this portal can't have a rim, or null when it can. */
    @Nullable
    private static String noRimReason(ServerLevel level, Portal portal) {
        Vec3 origin = portal.getOriginPos();
        Vec3 normal = portal.getNormal().normalize();
        Vec3 uDir = portal.getAxisW().normalize();
        Vec3 vDir = portal.getAxisH().normalize();
        double uHalf = portal.getWidth() / 2.0;
        double vHalf = portal.getHeight() / 2.0;
        int[] geometry = new int[3]; //mixed samples, solid samples, samples taken
        sampleEdge(level, origin.add(uDir.scale(uHalf)),  uDir,          normal, vDir, vHalf, geometry);
        sampleEdge(level, origin.add(uDir.scale(-uHalf)), uDir.scale(-1), normal, vDir, vHalf, geometry);
        sampleEdge(level, origin.add(vDir.scale(vHalf)),  vDir,          normal, uDir, uHalf, geometry);
        sampleEdge(level, origin.add(vDir.scale(-vHalf)), vDir.scale(-1), normal, uDir, uHalf, geometry);
        // Blocks solid on only one side of the plane mean the portal is partly embedded in
        // terrain.
        if (geometry[0] > 0) {
            return "it is set into terrain";
        }
        // Blocks solid on both sides at every sample mean an existing solid frame already
        // surrounds the opening.
        if (geometry[1] == geometry[2]) {
            return "it has a frame";
        }
        return null;
    }

    /** Samples blocks half a block outside one portal edge, just in front of and behind the plane. */
    private static void sampleEdge(ServerLevel level, Vec3 edge, Vec3 outward, Vec3 normal,
                                   Vec3 along, double alongHalf, int[] geometry) {
        // Samples about one per block along the edge, clamped to between 1 and 64 steps. A 3-block
        // edge gives 3 steps and 4 samples, ends included.
        int steps = (int) Math.max(1, Math.min(64, Math.ceil(2.0 * alongHalf)));
        for (int i = 0; i <= steps; i++) {
            Vec3 sample = edge.add(outward.scale(0.5))
                .add(along.scale(alongHalf * (2.0 * i / steps - 1.0)));
            boolean front = isSolid(level, sample.add(normal.scale(0.25)));
            boolean back = isSolid(level, sample.add(normal.scale(-0.25)));
            if (front != back) {
                geometry[0]++; //solid on one side only
            } else if (front) {
                geometry[1]++; //solid both sides
            }
            geometry[2]++;
        }
    }

    private static boolean isSolid(ServerLevel level, Vec3 point) {
        BlockPos pos = BlockPos.containing(point);
        // Unloaded positions count as not solid, so a portal in unloaded terrain can pass the
        // check.
        return level.isLoaded(pos) && !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty();
    }

    @Nullable
    private static PhysicsPipeline pipelineOf(ServerLevel level) {
        SubLevelPhysicsSystem system = SubLevelPhysicsSystem.get(level);
        return system == null ? null : system.getPipeline();
    }

    /** Poses the rim on the portal's current origin and orientation and records that placement. */
    private static void place(Rim rim) {
        Portal portal = rim.portal;
        rim.origin = portal.getOriginPos();
        rim.dir0 = portal.getAxisW();
        rim.dir1 = portal.getAxisH();
        Vec3 ex = rim.dir0.normalize();
        Vec3 ey = portal.getNormal().normalize();
        // width cross normal finishes a right-handed basis. The rows go into the matrix in that
        // order, so the rim's local y axis lies along the portal normal.
        Vec3 ez = ex.cross(ey).normalize();
        Quaterniond rotation = new Quaterniond().setFromNormalized(new Matrix3d(
            ex.x, ex.y, ex.z,
            ey.x, ey.y, ey.z,
            ez.x, ez.y, ez.z
        ));
        RapierExt.setPortalRimTransform(rim.scene, rim.id,
            rim.origin.x, rim.origin.y, rim.origin.z,
            rotation.x, rotation.y, rotation.z, rotation.w);
    }

    /** An oriented box: centre, three unit axes and the half extent along each. */
    record Bar(Vec3 center, Vec3[] axes, double[] halves) {
        /**
         * Half the box's extent when projected onto the direction: the sum of each half extent
         * times the absolute cosine to its axis.
         */
        double support(Vec3 direction) {
            return halves[0] * Math.abs(axes[0].dot(direction))
                + halves[1] * Math.abs(axes[1].dot(direction))
                + halves[2] * Math.abs(axes[2].dot(direction));
        }
    }
}
