package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.entity.Carriage;
import com.simibubi.create.content.trains.entity.CarriageBogey;
import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;
import com.simibubi.create.content.trains.entity.TravellingPoint;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;
import com.simibubi.create.content.trains.track.TrackBlock;
import com.simibubi.create.content.trains.track.TrackShape;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.mixin_create.IPCarriageAccessor;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;

/**
 * Where and how a carriage rides a portal: the portal a carriage half crosses, and the shift
 * applied to a carriage while it approaches a portal.
 */
public final class IPCreateCarriageCrossing
{
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Turns all crossing logic off, set by the `ip_aeronautics.stockTrains` system property. */
    public static final boolean STOCK = Boolean.getBoolean("ip_aeronautics.stockTrains");

    /** Largest gap allowed between the two pivots of a carriage across a portal. */
    private static final double MAX_GAP = 4;
    /** Gap used for a portal whose gap hasn't been measured yet. */
    private static final double DEFAULT_GAP = 1;
    /** Distance in front of the portal over which the shift ramps in. */
    private static final double RAMP = 24;

    /** How far to look for a portal approaching the carriage. */
    private static final double SEARCH = RAMP + 16;
    /** Ticks between searches for the approaching portal. */
    private static final int SEARCH_INTERVAL = 5;
    /** Portal normal must be within this dot-product (axis alignment) of the carriage's axis. */
    private static final double MIN_AXIS_DOT = 0.7;

    /** Last approaching portal found for each carriage half. */
    private static final Map<Carriage.DimensionalCarriageEntity, Approach> APPROACHES =
        Collections.synchronizedMap(new WeakHashMap<>());

    /** Measured pivot gap of each portal, by portal UUID. */
    private static final Map<UUID, Double> gapCache = new ConcurrentHashMap<>();

    /**
     * Static helpers only; never instantiated.
     */
    private IPCreateCarriageCrossing() {}

    /**
     * A portal the carriage is approaching.
     *
     * `trackNormal` is the portal normal turned toward the side a wheel of this dimension was on.
     * `withWheel` tells whether a wheel was in this dimension when the search ran.
     */
    private record Approach(
        @Nullable Portal portal, Vec3 trackNormal, long searchedAt, boolean withWheel
    ) {
        public @Nullable Portal portal() {
            return portal;
        }
    }

    /**
     * Last portal found for each carriage half. It is reused while the node, the other dimension
     * and the portal's level stay the same and the portal is alive.
     */
    private static final Map<Carriage.DimensionalCarriageEntity, CachedPortal> PORTALS =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The live crossing state of a carriage.
     *
     * `portal` is the actual {@link Portal} we crossed (or are crossing)
     */
    public record Crossing(
        Portal portal,
        // A point on the portal plane
        Vec3 keepPoint,
        // Portal normal turned toward this half's pivot
        Vec3 keepNormal,
        boolean farHalf,
        // The dimension of the other half
        ResourceKey<Level> otherKey
    ) {
        /** Whether this position lies past the portal plane. */
        public boolean isBeyond(Vec3 position) {
            // keepNormal points toward this half's pivot, so a negative dot means the far side. A
            // point exactly on the plane is not beyond.
            return position.subtract(keepPoint).dot(keepNormal) < 0;
        }
    }

    private record CachedPortal(
        TrackNodeLocation node, ResourceKey<Level> otherKey, Portal portal
    ) { }

    /**
     * Last crossing handed out for each half. Weak keys let entries go with their carriage half.
     */
    private static final Map<Carriage.DimensionalCarriageEntity, Crossing> LAST =
        Collections.synchronizedMap(new WeakHashMap<>());

    /** The portal this carriage half crosses, or null with the reason kept for {@link #lastFailure()}. */
    public static @Nullable Crossing of(
        CarriageContraptionEntity entity, Carriage.DimensionalCarriageEntity carriageDimEntity
    ) {
        // A half with no pivot of its own cannot cross, and stock mode skips everything.
        if (!STOCK && carriageDimEntity.pivot != null) {
            Carriage contraptionCarriage = entity.getCarriage();

            if (contraptionCarriage == null) {
                return fail("no carriage");
            }

            Level level = entity.level();
            ResourceKey<Level> myDim = IPCreateTrainSides.keyOf(entity);

            TrackNodeLocation otherDimPivot = null;
            ResourceKey<Level> otherDimKey = null;

            for (var entry : ((IPCarriageAccessor) contraptionCarriage).ip_getEntities().entrySet()) {
                // Skips this half and any entry keyed to this same dimension, so only other
                // dimensions count.
                if (entry.getValue() == carriageDimEntity) continue;

                if (entry.getKey().equals(myDim)) {
                    continue;
                }
                if (entry.getValue() != null && entry.getValue().pivot != null) {
                    // A carriage may span just two dimensions; a second foreign pivot is refused.
                    if (otherDimPivot != null) {
                        return fail("portal nodes in three dimensions");
                    }
                    otherDimPivot = entry.getValue().pivot;
                    otherDimKey = entry.getKey();
                }
            }

            // With no pivot elsewhere, the last crossing stays valid only while no bogey point is
            // here or off-node. Otherwise it is dropped.
            if (otherDimPivot == null) {
                Crossing out = LAST.get(carriageDimEntity);
                if (out != null) {
                    if (!hasPointIn(contraptionCarriage, myDim)) {
                        return out;
                    }
                }

                LAST.remove(carriageDimEntity);
                return fail("no portal node in another dimension");
            }

            Vec3 localPos = carriageDimEntity.pivot.getLocation();

            Portal portal = portalAt(level, carriageDimEntity, carriageDimEntity.pivot, otherDimKey, otherDimPivot);
            if (portal == null) {
                return fail("no IP portal to " + otherDimKey.location() + " at node " + localPos);
            }

            // gap between this pivot and the other pivot mapped back through the portal
            Vec3 gap = portal.inverseTransformPoint(otherDimPivot.getLocation()).subtract(localPos);

            // Squared compare: the gap limit is 4 blocks.
            if (gap.lengthSqr() > MAX_GAP * MAX_GAP) {
                return fail("gap " + gap + " through portal " + portal.getId() + " too large");
            }

            Vec3 origin = portal.getOriginPos();
            Vec3 normal = portal.getNormal();

            // Flip the normal to face this half's pivot so isBeyond reads the far side as
            // negative. A pivot on the plane keeps the portal's own normal.
            if (localPos.subtract(origin).dot(normal) < 0) {
                normal = normal.scale(-1);
            }

            // Stored for shift(), always in 0..MAX_GAP. Entries are never removed.
            gapCache.put(portal.getUUID(), gap.length());

            // farHalf is always false on this path.
            Crossing out = new Crossing(
                portal, origin, normal, false, otherDimKey);

            LAST.put(carriageDimEntity, out);

            return out;
        }

        // Reached in stock mode or when this half has no pivot.
        return fail(STOCK ? "stock" : "no portal node in this dimension");
    }

    /**
     * Shift of a carriage approaching a portal: ramps smoothly up to the portal's gap over
     * {@link #RAMP} in front of the portal, pointing along the carriage axis toward the portal.
     */
    public static Vec3 shift(
        CarriageContraptionEntity entity, Carriage.DimensionalCarriageEntity carriageDimEntity
    ) {

        if (STOCK) {
            return Vec3.ZERO;
        }

        var contraptionCarriage = entity.getCarriage();

        Vec3 far = carriageDimEntity.rotationAnchors.getFirst();
        Vec3 near = carriageDimEntity.rotationAnchors.getSecond();
        // Coincident anchors give no axis to normalize, so no shift.
        if (contraptionCarriage == null || far == null || near == null || far.distanceToSqr(near) < 1e-6) {
            return Vec3.ZERO;
        }

        Vec3 middle = far.add(near).scale(0.5);
        // Guards NaN or infinite anchors from reaching normalize and the portal lookup.
        if (!isFinite(middle)) {
            return Vec3.ZERO;
        }
        Vec3 axis = far.subtract(near).normalize();

        Level level = entity.level();
        long now = level.getGameTime();
        Approach approach = APPROACHES.get(carriageDimEntity);
        ResourceKey<Level> myDim = IPCreateTrainSides.keyOf(entity);
        boolean withWheel = hasWheelIn(contraptionCarriage, myDim);

        // search again when stale, when the time went back, when the portal is gone or the wheels moved
        if (approach == null || now - approach.searchedAt() >= SEARCH_INTERVAL || now < approach.searchedAt()
            || approach.portal() != null && approach.portal().isRemoved() || approach.withWheel() != withWheel) {
            Approach previous = approach;
            approach = search(level, myDim, contraptionCarriage, middle, axis, approach, now);
            APPROACHES.put(carriageDimEntity, approach);
            // Logs only when arriving wheels found a portal that the tick-based interval would
            // have found later.
            if (previous != null && withWheel && !previous.withWheel() && previous.portal() == null
                && approach.portal() != null && now - previous.searchedAt() < SEARCH_INTERVAL) {
                LOGGER.debug(
                    "[IPTrainCrossing] carriage {} in {}: wheels arrived, portal {} found {} ticks before the next search",
                    entity.getId(), level.dimension().location(), approach.portal().getId(),
                    SEARCH_INTERVAL - (now - previous.searchedAt())
                );
            }
        }

        Portal portal = approach.portal();
        if (portal == null) {
            return Vec3.ZERO;
        }

        Vec3 trackNormal = approach.trackNormal();
        // Signed distance of the carriage middle from the portal. It is positive on the side the
        // wheel was on.
        double u = middle.subtract(portal.getOriginPos()).dot(trackNormal);
        double gap = gapCache.getOrDefault(portal.getUUID(), DEFAULT_GAP);
        // With gap 1: x = (24.5 - u) / 48. That gives x = 0 at u = 24.5, 0.5 at u = 0.5 and 1 at u
        // = -23.5. The middle value gives amount 0.5.
        double x = Mth.clamp((gap / 2 + RAMP - u) / (2 * RAMP), 0, 1);
        // smoothstep
        double amount = gap * x * x * (3 - 2 * x);
        // Skip negligible shifts so the carriage keeps exactly zero far from portals.
        if (amount < 1e-7) {
            return Vec3.ZERO;
        }

        // Pointed along the axis against trackNormal, so toward the portal from the wheel side.
        return (axis.dot(trackNormal) > 0 ? axis.scale(-1) : axis).scale(amount);
    }

    private static Approach search(
        Level level, ResourceKey<Level> myDim, Carriage carriage, Vec3 middle, Vec3 axis,
        @Nullable Approach previous, long now
    ) {
        Vec3 wheel = wheelIn(carriage, myDim);
        // Mirrors, non-teleporting and scaled portals are never ridden.
        List<Portal> candidates = IPPortalLookup.touching(
            level,
            new AABB(middle, middle).inflate(SEARCH),
            (portal) -> !(portal instanceof Mirror)
                && portal.isTeleportable()
                && Math.abs(portal.getScale() - 1) < 1e-6
        );

        Portal best = null;
        Vec3 bestNormal = null;
        double bestDistance = Double.MAX_VALUE;
        for (Portal candidate : candidates) {
            Vec3 normal = candidate.getNormal();
            double along = axis.dot(normal);
            // Requires the portal to face roughly along the carriage axis. This also keeps the
            // division below bounded, since |along| >= 0.7.
            if (Math.abs(along) < MIN_AXIS_DOT) continue;

            double distance = candidate.getDistanceToPlane(middle);
            if (Math.abs(distance) > SEARCH) continue;

            // where the carriage axis meets the portal plane
            Vec3 hit = middle.subtract(axis.scale(distance / along));
            // The axis must pass within 1 block of the portal area, not just its infinite plane.
            if (candidate.getDistanceToNearestPointInPortal(hit) > 1) continue;

            Vec3 trackNormal;
            if (wheel != null) {
                double side = candidate.getDistanceToPlane(wheel);
                // A wheel exactly on the plane tells no side, so the candidate is skipped.
                if (side == 0) continue;
                trackNormal = side > 0 ? normal : normal.scale(-1);
            }
            else {
                // no wheel here to tell the side: only keep the portal found before
                if (previous == null || previous.portal() != candidate) continue;
                trackNormal = previous.trackNormal();
            }

            // Nearest plane wins. The negated compare also rejects a NaN distance.
            if (!hasPortalTrack(level, hit, trackNormal) || !(Math.abs(distance) < bestDistance)) continue;

            best = candidate;
            bestNormal = trackNormal;
            bestDistance = Math.abs(distance);
        }

        // When nothing matches, the portal is null with a zero normal. withWheel is still recorded
        // so a wheel arriving forces a new search.
        return new Approach(best, bestNormal != null ? bestNormal : Vec3.ZERO, now, wheel != null);
    }

    /** Whether a portal track block sits just in front of the hit point. */
    private static boolean hasPortalTrack(Level level, Vec3 hit, Vec3 trackNormal) {
        // Probes 0.75 blocks onto the wheel side of the hit, in that block and the two below.
        BlockPos base = BlockPos.containing(hit.add(trackNormal.scale(0.75)));
        for (int dy = -2; dy <= 0; dy++) {
            BlockState state = level.getBlockState(base.offset(0, dy, 0));
            if (state.getBlock() instanceof TrackBlock && state.getValue(TrackBlock.SHAPE).isPortal()) {
                return true;
            }
        }
        return false;
    }

    /** Position of the first bogey point of the carriage on a track in this dimension. */
    private static @Nullable Vec3 wheelIn(Carriage carriage, ResourceKey<Level> ofDim) {
        for (var bogey : carriage.bogeys) {
            if (bogey == null) continue;
            // Leading is checked before trailing. A point counts only when it sits on a graph
            // edge.
            for (var point : new TravellingPoint[]{bogey.leading(), bogey.trailing()}) {
                if (point.node1 != null && point.edge != null
                    && ofDim.equals(IPCreateTrainSides.pointKey(carriage, point))) {
                    return point.getPosition(carriage.train.graph);
                }
            }
        }

        return null;
    }

    /**
     * Same test as wheelIn without computing the position.
     */
    private static boolean hasWheelIn(Carriage carriage, ResourceKey<Level> ofDim) {
        for (var bogey : carriage.bogeys) {
            if (bogey == null) continue;
            for (var point : new TravellingPoint[]{bogey.leading(), bogey.trailing()}) {
                if (point.node1 != null && point.edge != null
                    && ofDim.equals(IPCreateTrainSides.pointKey(carriage, point))) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean isFinite(Vec3 v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }

    /** {@code true} when a bogey point of the carriage is in this dimension or on no node. */
    public static boolean hasPointIn(Carriage carriage, ResourceKey<Level> ofDim) {
        for (var bogey : carriage.bogeys) {
            if (bogey == null) continue;
            for (var point : new TravellingPoint[]{bogey.leading(), bogey.trailing()}) {
                // A point on no node counts as present, so an off-track carriage keeps a
                // pivot-less half from reusing LAST.
                if (point.node1 == null || ofDim.equals(IPCreateTrainSides.pointKey(carriage, point))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Per thread, so reasons from concurrent callers don't mix. Success never clears it, so the
     * value is the latest failure on this thread.
     */
    private static final ThreadLocal<String> LAST_FAILURE = new ThreadLocal<>();

    private static @Nullable Crossing fail(String reason) {
        LAST_FAILURE.set(reason);
        return null;
    }

    public static String lastFailure() {
        String out = LAST_FAILURE.get();
        return out != null ? out : "?";
    }

    private static @Nullable Portal portalAt(
        Level level, Carriage.DimensionalCarriageEntity carriageDimEntity, TrackNodeLocation node,
        ResourceKey<Level> otherDimKey, TrackNodeLocation otherNode
    ) {
        CachedPortal cached = PORTALS.get(carriageDimEntity);
        // The cached portal is trusted only for the same node and target, while alive and in this
        // level.
        if (cached != null && cached.node().equals(node) && cached.otherKey().equals(otherDimKey) && !cached.portal().isRemoved() && cached.portal().level() == level) {
            return cached.portal();
        }

        ResourceKey<Level> realDim = IPCreateTrainSides.realDimension(otherDimKey);
        // When the portal leads back into this same dimension, the match is checked by where it
        // maps the node.
        boolean transparent = realDim.equals(level.dimension());

        Vec3 nodePos = node.getLocation();
        Vec3 otherNodePos = otherNode.getLocation();

        // A 3-block cube centered on the node.
        var box = AABB.ofSize(nodePos, 2 * 1.5, 1.5 * 2, 1.5 * 2);
        List<Portal> candidates = IPPortalLookup.touching(
            level,
            box,
            (portal) -> !(portal instanceof Mirror)
                && portal.isTeleportable()
                && realDim.equals(portal.getDestDim())
                && (!transparent || portal.transformPoint(nodePos).distanceToSqr(otherNodePos) < 16)
        );

        Portal result = null;
        double bestDistance = Double.MAX_VALUE;
        for (Portal candidate : candidates) {
            double distance = candidate.getDistanceToNearestPointInPortal(nodePos);
            // Within 1.5 blocks of the portal area; the closest wins.
            if (distance < 1.5 && distance < bestDistance) {
                result = candidate;
                bestDistance = distance;
            }
        }

        if (result != null) {
            PORTALS.put(carriageDimEntity, new CachedPortal(node, otherDimKey, result));
            return result;
        }

        // A miss drops the cache entry so a stale portal isn't reused.
        PORTALS.remove(carriageDimEntity);
        return null;
    }
}
