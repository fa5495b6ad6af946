/*
 * Mirrors the shield generators of ships that straddle a portal into each session's destination
 * dimension, and drops shield hits that land on the wrong side of a portal plane. afterUpdate runs
 * after each shield update. It looks up the ship holding the generator and walks that ship's
 * IPStraddleSessions. For each session it records a source-side keep plane and calls mirror, which
 * calls the registry's update in the destination with the bounds and pose mapped through the
 * session isometry. keepSide filters hits against KEEP. isLoaded and blockEntityFor redirect reads
 * at a mirrored position to the source level while the mirror is fresh. Reflection is resolved
 * once, and any reflective failure nulls the handles, which turns mirroring off.
 */
package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Shield Generators support: shields of ships straddling a portal are mirrored into the
 * destination dimension, and shield hits on the wrong side of the portal plane are dropped.
 * <p>
 * Everything is resolved reflectively, so any mismatch only disables the mirroring.
 */
public final class IPStraddleShields {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Looked up by name in resolve; if the class is absent, update stays null and every hook
     * returns early.
     */
    private static final String REGISTRY = "com.anton.shieldgenerators.ShieldRegistry";

    /** Tolerance for hits behind a keep plane. */
    private static final double SEAM = 0.001;

    /**
     * The game time stored here is the destination's, so mirrorAt compares it against the level
     * that holds the mirror.
     */
    private record Mirror(ServerLevel source, long tick) {
    }

    /** Mirrored generators per dimension, with their source level and the tick of the last mirror. */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Mirror>> MIRRORS = new HashMap<>();

    /**
     * Keep planes (point, normal) per shield instance: hits behind any of them are dropped.
     * Weak keys, synchronized.
     */
    private static final Map<Object, double[][]> KEEP = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Set on the first resolve call, so the lookup is attempted only once; after that, update
     * being non-null is the only sign that mirroring is usable.
     */
    private static boolean resolved;
    @Nullable
    private static Method update;
    @Nullable
    private static Field shields;
    /**
     * Cached from the class of the first hit seen; later hits are assumed to share that class.
     */
    @Nullable
    private static Method hitWorld;

    /** Set while our own update call runs, so it is not mirrored again. */
    private static boolean mirroring;

    private IPStraddleShields() {
    }

    /**
     * Hook run after a shield update: mirrors the shield through every session of its ship and
     * records the source-side keep planes.
     */
    public static void afterUpdate(ServerLevel level, BlockPos generatorPos, AABB bounds,
                                   AABB renderBounds, List<?> panels, List<?> triangles,
                                   @Nullable Pose3dc pose, double strength) {
        // Without a pose there is nothing to map, so the shield is neither mirrored nor given keep
        // planes.
        if (mirroring || pose == null || !resolve()) {
            return;
        }
        // The registry entry's identity keys KEEP, so planes follow the shield object rather than
        // its position.
        Object instance = instanceAt(level, generatorPos);
        if (instance == null) {
            return;
        }
        SubLevel ship = Sable.HELPER.getContaining(level, generatorPos);
        // One plane per matching session; a ship in two portals gets two planes, and a hit behind
        // either one is dropped.
        List<double[]> sourcePlanes = new ArrayList<>(1);
        if (ship != null) {
            IPStraddleSessions.forEach(session -> {
                // A session whose destination is this same level is skipped, because mirroring
                // there would overwrite this very generator.
                if (session.ship != ship || session.source != level || session.dest == level || session.ship.isRemoved()) {
                    return;
                }
                // The source shield keeps only the side opposite the portal normal.
                sourcePlanes.add(plane(session.origin, session.normal.scale(-1)));
                mirror(session, generatorPos, bounds, renderBounds, panels, triangles, pose, strength);
            });
        }
        // The whole entry is replaced each update, so planes from sessions that have since closed
        // do not linger.
        if (sourcePlanes.isEmpty()) {
            KEEP.remove(instance);
        } else {
            KEEP.put(instance, sourcePlanes.toArray(double[][]::new));
        }
    }

    private static void mirror(IPStraddleSessions.Session session, BlockPos generatorPos,
                               AABB bounds, AABB renderBounds, List<?> panels, List<?> triangles,
                               Pose3dc pose, double strength) {
        ServerLevel dest = session.dest;
        // The position becomes a map key, so a stable copy is stored instead of a possibly mutable
        // position.
        BlockPos key = generatorPos.immutable();
        Map<BlockPos, Mirror> mirrors = MIRRORS.computeIfAbsent(dest.dimension(), k -> new HashMap<>());
        // A generator already at this position that we never mirrored belongs to the destination
        // itself.
        if (!mirrors.containsKey(key) && instanceAt(dest, key) != null) {
            // a shield of the destination's own: ours must not clobber it in that dimension
            return;
        }
        IPPortalIsometry isometry = session.isometry;
        mirroring = true;
        try {
            // Panels and triangles are passed through unchanged; only the boxes and the pose are
            // mapped into destination space.
            update.invoke(null, dest, key, mapBox(isometry, bounds), mapBox(isometry, renderBounds),
                    panels, triangles, isometry.mapPose(pose), dest.getGameTime(), strength);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Clears update, so later resolve calls return false and afterUpdate stops before
            // mirroring.
            disable("mirroring a shield", e);
            return;
        } finally {
            mirroring = false;
        }
        // Refreshing the tick on every mirror keeps mirrorAt from expiring the entry while updates
        // keep arriving.
        mirrors.put(key, new Mirror(session.source, dest.getGameTime()));
        Object instance = instanceAt(dest, key);
        if (instance != null) {
            // The mirrored shield keeps only the side the mapped portal normal points to.
            KEEP.put(instance,
                    new double[][]{plane(isometry.mapPoint(session.origin), isometry.mapVec(session.normal))});
        }
    }

    // --- server API for SG's remaining hooks: mirrored generators read from their source level ---

    public static Optional<?> keepSide(Object instance, Optional<?> hit) {
        if (hit.isEmpty()) {
            return hit;
        }
        double[][] planes = KEEP.get(instance);
        if (planes == null) {
            return hit;
        }
        Vec3 world = hitWorld(hit.get());
        if (world == null) {
            return hit;
        }
        // The sum is the signed distance from the plane: dot(normal, hit - point). With point z=0
        // and normal (0,0,-1), a hit at z=0.5 gives -0.5 and is dropped, while a hit at z=0.0005
        // gives -0.0005, which is within SEAM, and is kept.
        for (double[] plane : planes) {
            if (plane[3] * (world.x - plane[0]) + plane[4] * (world.y - plane[1])
                    + plane[5] * (world.z - plane[2]) < -SEAM) {
                return Optional.empty();
            }
        }
        return hit;
    }

    /**
     * A mirrored generator sits at the same position in both levels, so the source level is
     * queried at that position.
     */
    public static boolean isLoaded(ServerLevel level, BlockPos pos) {
        Mirror mirror = mirrorAt(level, pos);
        return mirror != null ? mirror.source().isLoaded(pos) : level.isLoaded(pos);
    }

    @Nullable
    public static BlockEntity blockEntityFor(ServerLevel level, BlockPos pos) {
        Mirror mirror = mirrorAt(level, pos);
        return mirror != null ? mirror.source().getBlockEntity(pos) : level.getBlockEntity(pos);
    }

    @Nullable
    private static Mirror mirrorAt(ServerLevel level, BlockPos pos) {
        Map<BlockPos, Mirror> mirrors = MIRRORS.get(level.dimension());
        if (mirrors == null) {
            return null;
        }
        // For example, a mirror made at tick 100 is still used at tick 102 and removed at tick
        // 103.
        Mirror mirror = mirrors.get(pos);
        if (mirror == null) {
            return null;
        }
        // A mirror not refreshed for more than two ticks is dropped.
        if (level.getGameTime() - mirror.tick() > 2) {
            mirrors.remove(pos);
            // Removing the empty per-dimension map lets MIRRORS.get return null quickly for that
            // dimension.
            if (mirrors.isEmpty()) {
                MIRRORS.remove(level.dimension());
            }
            return null;
        }
        return mirror;
    }

    public static void reset() {
        MIRRORS.clear();
        KEEP.clear();
    }

    /**
     * Layout read by keepSide: indices 0–2 hold the point and 3–5 hold the normal.
     */
    private static double[] plane(Vec3 point, Vec3 normal) {
        return new double[]{point.x, point.y, point.z, normal.x, normal.y, normal.z};
    }

    /**
     * Under a rotation the mapped corners no longer line up with the axes, so the result is the
     * axis-aligned box around all eight of them. It can be larger than the input box; a 90° yaw
     * turns a 2×1 footprint into 1×2.
     */
    private static AABB mapBox(IPPortalIsometry isometry, AABB box) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY, minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY, maxZ = Double.NEGATIVE_INFINITY;
        // The bits of i choose min or max for each axis: i=5 (binary 101) gives maxX, minY, maxZ.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = isometry.mapPoint(new Vec3(
                    (i & 1) == 0 ? box.minX : box.maxX,
                    (i & 2) == 0 ? box.minY : box.maxY,
                    (i & 4) == 0 ? box.minZ : box.maxZ));
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Nullable
    private static Object instanceAt(ServerLevel level, BlockPos pos) {
        try {
            // The static field is read with a null receiver and used as a map from dimension to a
            // map from position to shield instance.
            Map<?, ?> byLevel = (Map<?, ?>) shields.get(null);
            Map<?, ?> levelShields = byLevel == null ? null : (Map<?, ?>) byLevel.get(level.dimension());
            return levelShields == null ? null : levelShields.get(pos);
        } catch (ReflectiveOperationException | RuntimeException e) {
            disable("reading the shield registry", e);
            return null;
        }
    }

    @Nullable
    private static Vec3 hitWorld(Object hit) {
        try {
            Method method = hitWorld;
            if (method == null) {
                // The hit is expected to expose a no-argument world() accessor that returns the
                // hit point as a Vec3.
                method = hit.getClass().getDeclaredMethod("world");
                method.setAccessible(true);
                hitWorld = method;
            }
            return (Vec3) method.invoke(hit);
        } catch (ReflectiveOperationException | RuntimeException e) {
            disable("reading a shield hit", e);
            return null;
        }
    }

    private static boolean resolve() {
        if (resolved) {
            return update != null;
        }
        // Set before the attempt, so a failed lookup is not retried on every shield update.
        resolved = true;
        try {
            Class<?> registry = Class.forName(REGISTRY);
            // The parameter types must match exactly, or NoSuchMethodException leaves mirroring
            // off.
            Method method = registry.getDeclaredMethod("update", ServerLevel.class, BlockPos.class,
                    AABB.class, AABB.class, List.class, List.class, Pose3dc.class, long.class, double.class);
            method.setAccessible(true);
            Field field = registry.getDeclaredField("SHIELDS");
            field.setAccessible(true);
            update = method;
            shields = field;
            LOGGER.info("[IPStraddle] Shield Generators found: shields of straddling ships are mirrored through the portal");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("[IPStraddle] Shield Generators' registry not as expected; shields are not mirrored through portals", e);
        }
        return update != null;
    }

    private static void disable(String what, Throwable e) {
        // Warns only when mirroring was still on, so repeated failures after disabling stay quiet.
        if (update != null) {
            LOGGER.warn("[IPStraddle] Shield Generators: failed {}; shields are no longer mirrored through portals", what, e);
        }
        update = null;
        shields = null;
    }
}
