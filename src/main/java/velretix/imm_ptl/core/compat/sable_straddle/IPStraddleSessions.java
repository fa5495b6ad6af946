package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import garleto.rapier.RapierExt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniondc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;

/**
 * The open straddle sessions: which ships are currently going through which portal, and the
 * rigid images of them living in the destination dimension's physics scene.
 * <p>
 * A session also owns clip geometry:
 * <ul>
 *   <li>on the real body, one clip region per active session (plus one per ghost box), so the
 *       part already through the portal is cut off at the plane;</li>
 *   <li>on the image, the mirrored aperture region (plus the mapped ghost boxes), so only the
 *       part that went through exists in the destination.</li>
 * </ul>
 */
final class IPStraddleSessions {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Extra room added on each side of the portal aperture when clipping. */
    static final double APERTURE_MARGIN = 0.5;

    /** Near-plane offset written into every clip region. */
    private static final double CLIP_SKIN = 0.001;

    /**
     * One session per ship and portal pair, so a ship going through two portals has two
     * independent sessions.
     */
    record Key(UUID ship, UUID portal) {
    }

    /**
     * Per-session state. The mutable fields are only meaningful while the session is registered.
     */
    static final class Session {
        final Key key;
        final ServerSubLevel ship;
        final Portal portal;
        final ServerLevel source;
        final ServerLevel dest;

        /**
         * Runtime id of the ship's body when the session was opened; a reloaded ship gets a new
         * one.
         */
        final int bodyId;
        IPPortalIsometry isometry;
        Vec3 normal;
        Vec3 origin;
        /** The clip region currently applied to the real body. */
        double[] realClip;
        long imageHandle = -1L;
        int version;
        long openedTick;
        /**
         * Depth added to the ship's own clip depth, on both the real body and the image.
         */
        double extraDepth;
        /**
         * Non-null when the portal is mounted on a carrier; the clip regions are then anchored
         * to that carrier's frame.
         */
        @Nullable
        final IPShipPortalAnchors.Mount mount;

        /**
         * Captures the ship's runtime id at construction, so a later reload of the same ship can
         * be detected by comparing ids.
         */
        private Session(Key key, ServerSubLevel ship, Portal portal, ServerLevel source, ServerLevel dest,
                        IPPortalIsometry isometry, Vec3 normal, @Nullable IPShipPortalAnchors.Mount mount) {
            this.key = key;
            this.ship = ship;
            this.portal = portal;
            this.source = source;
            this.dest = dest;
            this.bodyId = ship.getRuntimeId();
            this.isometry = isometry;
            this.normal = normal;
            this.origin = portal.getOriginPos();
            this.mount = mount;
        }
    }

    private static final Map<Key, Session> SESSIONS = new HashMap<>();

    /**
     * Ghost boxes per ship: one box around each given frame block, inflated by
     * {@link #GHOST_MARGIN}. They are clipped on the real body and, mapped through the portal,
     * on each of its images.
     */
    private static final Map<UUID, List<AABB>> GHOSTS = new HashMap<>();

    private static final double GHOST_MARGIN = 0.1;

    private static boolean warnedMismatch;

    private IPStraddleSessions() {
    }

    static boolean anyFrom(Level source) {
        for (Session session : SESSIONS.values()) {
            if (session.source == source) {
                return true;
            }
        }
        return false;
    }

    static boolean has(Key key) {
        return SESSIONS.containsKey(key);
    }

    @Nullable
    static Session get(Key key) {
        return SESSIONS.get(key);
    }

    static List<Key> keys() {
        return new ArrayList<>(SESSIONS.keySet());
    }

    static void forEach(Consumer<Session> visitor) {
        for (Session session : SESSIONS.values()) {
            visitor.accept(session);
        }
    }

    /**
     * Opens a session, or refreshes an existing one if the portal moved.
     *
     * @return true if the pair is a live session after this call
     */
    static boolean openOrRefresh(ServerSubLevel ship, Portal portal, ServerLevel source,
                                 Vec3 normal, long tick) {
        // The key uses UUIDs, which stay the same across a reload; the body check below tells a
        // reloaded ship apart.
        Key key = new Key(ship.getUniqueId(), portal.getUUID());
        Session existing = SESSIONS.get(key);
        if (existing != null) {
            // Both the object and its runtime id must match. Otherwise the stored session points
            // at a body that no longer exists.
            if (existing.ship == ship && existing.bodyId == ship.getRuntimeId()) {
                refreshIfMoved(existing, portal, normal);
                return true;
            }
            // same UUID, new body - the ship was reloaded while the session was alive
            close(key, "ship reloaded");
        }
        // With no loaded destination level or no physics scene on either side, no session is
        // opened and false is returned.
        ServerLevel dest = source.getServer().getLevel(portal.getDestDim());
        if (dest == null) {
            return false;
        }
        long sourceScene = RapierExt.sceneHandle(source);
        long destScene = RapierExt.sceneHandle(dest);
        if (sourceScene == 0L || destScene == 0L) {
            return false;
        }

        // Portals carried by this ship are shattered as soon as it goes through a portal.
        IPShipPortalAnchors.shatterCarriedPortals(ship.getUniqueId(), "its ship is going through a portal");

        IPPortalIsometry isometry = IPPortalIsometry.of(portal);
        checkAgainstPortal(isometry, portal);

        Session session =
                new Session(key, ship, portal, source, dest, isometry, normal, IPShipPortalAnchors.mountFor(portal));
        session.openedTick = tick;
        Vec3 translation = isometry.translation();
        Quaterniondc rotation = isometry.rotation();
        // A negative handle means the image could not be created. The session is then never
        // registered, so nothing needs undoing.
        session.imageHandle = RapierExt.createImageCollider(destScene, session.bodyId,
                translation.x, translation.y, translation.z,
                rotation.x(), rotation.y(), rotation.z(), rotation.w());
        if (session.imageHandle < 0L) {
            LOGGER.warn("[IPStraddle] could not create the image of ship {} (body {}) in {}; no session",
                    ship.getUniqueId(), session.bodyId, dest.dimension().location());
            return false;
        }
        // Registered before the clip regions are applied, because pushRealClipRegions collects
        // realClip only from sessions already in SESSIONS.
        SESSIONS.put(key, session);
        IPMountedStraddle.sendAnchor(session, destScene);
        applyClipRegions(session, portal);
        LOGGER.info("[IPStraddle] ship {} straddles portal {} ({} -> {}, facing {}){}: image collider {}",
                ship.getUniqueId(), portal.getUUID(), source.dimension().location(),
                dest.dimension().location(), portal.getNormal(), isIdentity(rotation) ? "" : " (rotated)",
                session.imageHandle);
        return true;
    }

    /**
     * Does nothing for an unknown key, so closing twice is harmless.
     */
    static void close(Key key, String reason) {
        // Removed first, so the real-body clip recomputed below no longer contains this session's
        // region.
        Session session = SESSIONS.remove(key);
        if (session == null) {
            return;
        }
        long destScene = RapierExt.sceneHandle(session.dest);
        if (destScene != 0L) {
            RapierExt.removeImageCollider(destScene, session.bodyId, session.imageHandle);
        }
        // Recompute the real body's clip without this session's region.
        if (!session.ship.isRemoved()) {
            pushRealClipRegions(session.ship, session.source, session.bodyId);
        }
        LOGGER.info("[IPStraddle] ship {} left portal {}: {}",
                session.ship.getUniqueId(), session.portal.getUUID(), reason);
    }

    static void dropShip(UUID shipId) {
        // Forgets the ship's sessions and ghosts without touching the physics scenes.
        SESSIONS.keySet().removeIf(key -> key.ship().equals(shipId));
        GHOSTS.remove(shipId);
    }

    static void closeAll(String reason) {
        // Iterates over a copy from keys(), because close removes entries from SESSIONS.
        for (Key key : keys()) {
            close(key, reason);
        }
    }

    static void reset() {
        SESSIONS.clear();
        GHOSTS.clear();
    }

    private static void refreshIfMoved(Session session, Portal portal, Vec3 normal) {
        IPPortalIsometry fresh = IPPortalIsometry.of(portal);
        boolean isometryMoved = !fresh.sameAs(session.isometry);
        // The aperture can move without the isometry changing.
        boolean apertureMoved = session.origin.distanceToSqr(portal.getOriginPos()) > 1e-10
                || session.normal.distanceToSqr(normal) > 1e-10;
        // A mounted session never returns early, so it re-sends its anchor and clip regions on
        // every call even when nothing moved.
        if (!isometryMoved && !apertureMoved && session.mount == null) {
            return;
        }
        session.isometry = fresh;
        session.normal = normal;
        session.origin = portal.getOriginPos();
        // Only unmounted sessions bump version, and they reach this point only if the isometry or
        // the aperture actually moved.
        if (session.mount == null) {
            // Marks the frame change of an unmounted session.
            session.version++;
        }
        if (session.mount != null) {
            // A mounted session re-sends its anchor instead of moving the image prefix.
            IPMountedStraddle.sendAnchor(session, RapierExt.sceneHandle(session.dest));
        } else if (isometryMoved) {
            // Move the image to the new isometry.
            long destScene = RapierExt.sceneHandle(session.dest);
            if (destScene != 0L) {
                Vec3 t = fresh.translation();
                Quaterniondc r = fresh.rotation();
                RapierExt.setImagePrefix(destScene, session.imageHandle,
                        t.x, t.y, t.z, r.x(), r.y(), r.z(), r.w());
            }
        }
        // Runs for every session that got past the early return, so a pure aperture move still
        // rebuilds the clips.
        applyClipRegions(session, portal);
    }

    // --- clip geometry --------------------------------------------------------------------

    /**
     * Sets a session's extra clip depth and reapplies its clip regions if it changed.
     */
    static void setExtraDepth(Key key, double extraDepth) {
        Session session = SESSIONS.get(key);
        // Exact double comparison: only a changed value triggers a clip rebuild.
        if (session == null || session.extraDepth == extraDepth) {
            return;
        }
        session.extraDepth = extraDepth;
        applyClipRegions(session, session.portal);
    }

    private static void applyClipRegions(Session session, Portal portal) {
        // Deep enough to cover the whole ship, plus the session's extra depth.
        double depth = clipDepth(session.ship) + session.extraDepth;
        // The aperture is widened by APERTURE_MARGIN on each side.
        double halfW = portal.getWidth() * 0.5 + APERTURE_MARGIN;
        // A portal 2 blocks wide and 3 high gives halfW 1.5 and halfH 2.0.
        double halfH = portal.getHeight() * 0.5 + APERTURE_MARGIN;
        session.realClip = clipRegion(session.origin, session.normal, portal.getAxisW(), portal.getAxisH(),
                halfW, halfH, depth);
        pushRealClipRegions(session.ship, session.source, session.bodyId);

        // The image is clipped by the aperture mapped through the isometry, facing back.
        IPPortalIsometry iso = session.isometry;
        double[] imageClip = imageClipRegions(
                iso.mapPoint(session.origin), iso.mapVec(session.normal),
                iso.mapVec(portal.getAxisW()), iso.mapVec(portal.getAxisH()), halfW, halfH, depth);
        long destScene = RapierExt.sceneHandle(session.dest);
        if (destScene != 0L) {
            // Ghost boxes join the image regions, mapped with the current isometry.
            double[] regions = concat(imageClip, ghostRegions(session.ship.getUniqueId(), iso));
            // Only a carrier on the destination side anchors the image regions. A carrier on the
            // source side is handled in pushRealClipRegions.
            if (session.mount != null && !session.mount.carrierIsSource()) {
                // A destination-side carrier: the regions are anchored in its frame.
                RapierExt.setAnchoredClipRegions(destScene, session.bodyId, session.imageHandle,
                        session.mount.carrier().getRuntimeId(),
                        IPMountedStraddle.toCarrierFrame(session.mount.carrier(), regions));
            } else {
                RapierExt.setImageClipRegions(destScene, session.bodyId, session.imageHandle, regions);
            }
        }
    }

    /**
     * Sets (or, for an empty list, clears) the ghost boxes of a ship and reapplies the affected
     * clip regions.
     */
    static void setGhosts(ServerSubLevel ship, ServerLevel level, List<BlockPos> frameBlocks) {
        UUID id = ship.getUniqueId();
        // An empty list for a ship with no ghosts returns early, with no clip push.
        if (frameBlocks.isEmpty()) {
            if (GHOSTS.remove(id) == null) {
                return;
            }
        } else {
            List<AABB> boxes = new ArrayList<>(frameBlocks.size());
            for (BlockPos pos : frameBlocks) {
                boxes.add(new AABB(pos).inflate(GHOST_MARGIN));
            }
            GHOSTS.put(id, boxes);
        }
        // The ship's own sessions get their clips rebuilt (which also pushes the real-body clip);
        // without sessions the real body's clip is pushed directly.
        boolean anySession = false;
        // Matches by object identity, so the sessions of a reloaded ship object are not rebuilt
        // here.
        for (Session session : SESSIONS.values()) {
            if (session.ship == ship) {
                anySession = true;
                applyClipRegions(session, session.portal);
            }
        }
        if (!anySession && !ship.isRemoved()) {
            pushRealClipRegions(ship, level, ship.getRuntimeId());
        }
    }

    static boolean hasGhosts(UUID shipId) {
        return GHOSTS.containsKey(shipId);
    }

    /**
     * Drops the ghost state of every ship not in {@code live}.
     */
    static void retainGhosts(Set<UUID> live) {
        GHOSTS.keySet().retainAll(live);
    }

    private static double[] ghostRegions(UUID shipId, @Nullable IPPortalIsometry isometry) {
        List<AABB> boxes = GHOSTS.get(shipId);
        if (boxes == null) {
            return new double[0];
        }
        // Each box becomes one 16-value region, in the same layout as clipRegion.
        double[] flat = new double[boxes.size() * 16];
        for (int i = 0; i < boxes.size(); i++) {
            AABB box = boxes.get(i);
            // The region's plane is the box's min-X face, extending across the box's X size.
            Vec3 point = new Vec3(box.minX, (box.minY + box.maxY) * 0.5, (box.minZ + box.maxZ) * 0.5);
            Vec3 normal = new Vec3(1, 0, 0);
            Vec3 axisW = new Vec3(0, 1, 0);
            Vec3 axisH = new Vec3(0, 0, 1);
            // A null isometry leaves the box in source coordinates, as used for the real body.
            if (isometry != null) {
                // The ghosts are in source coordinates; the image lives in the destination.
                point = isometry.mapPoint(point);
                normal = isometry.mapVec(normal);
                axisW = isometry.mapVec(axisW);
                axisH = isometry.mapVec(axisH);
            }
            // Half extents are half the Y and Z sizes, and depth is the full X size. A ghost box
            // of 1.2 on each side gives 0.6, 0.6 and 1.2.
            System.arraycopy(clipRegion(point, normal, axisW, axisH,
                    box.getYsize() * 0.5, box.getZsize() * 0.5, box.getXsize()), 0, flat, i * 16, 16);
        }
        return flat;
    }

    /**
     * Returns a itself, not a copy, when b is empty.
     */
    private static double[] concat(double[] a, double[] b) {
        if (b.length == 0) {
            return a;
        }
        double[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /**
     * Clip region for the image: the mapped aperture with its normal reversed, widened by the
     * clip depth on each side.
     */
    private static double[] imageClipRegions(Vec3 point, Vec3 normal, Vec3 axisW, Vec3 axisH,
                                             double halfW, double halfH, double clipDepth) {
        // The half extents grow by the clip depth. With halfW 1.5 and depth 15.5 the image region
        // is 17.0 wide on each side of the mapped centre.
        return clipRegion(point, normal.scale(-1), axisW, axisH, halfW + clipDepth, halfH + clipDepth, clipDepth);
    }

    private static void pushRealClipRegions(ServerSubLevel ship, ServerLevel source, int bodyId) {
        List<double[]> regions = new ArrayList<>(2);
        ServerSubLevel carrier = null;
        for (Session session : SESSIONS.values()) {
            if (session.ship == ship && session.realClip != null) {
                regions.add(session.realClip);
                // If several sessions of the ship have source-side carriers, the last one visited
                // decides the anchor frame for all regions.
                if (session.mount != null && session.mount.carrierIsSource()) {
                    carrier = session.mount.carrier();
                }
            }
        }

        double[] flat = new double[regions.size() * 16];
        for (int i = 0; i < regions.size(); i++) {
            System.arraycopy(regions.get(i), 0, flat, i * 16, 16);
        }
        long sourceScene = RapierExt.sceneHandle(source);
        // Without a source scene nothing is pushed, and the previous real-body clip stays in
        // place.
        if (sourceScene == 0L) {
            return;
        }
        // With a source-side carrier the regions are anchored in the carrier's frame.
        double[] all = concat(flat, ghostRegions(ship.getUniqueId(), null));
        if (carrier != null) {
            // The real body has no image handle, hence -1.
            RapierExt.setAnchoredClipRegions(sourceScene, bodyId, -1L, carrier.getRuntimeId(),
                    IPMountedStraddle.toCarrierFrame(carrier, all));
        } else {
            // With no sessions and no ghosts this pushes an empty array, which clears the body's
            // clip regions.
            RapierExt.setClipRegions(sourceScene, bodyId, all);
        }
    }

    /**
     * The diagonal of the ship's plot bounding box, plus half a block of margin.
     */
    private static double clipDepth(ServerSubLevel ship) {
        BoundingBox3ic box = ship.getPlot().getBoundingBox();
        // The bounds are inclusive block coordinates, hence the +1. For example, min 0 and max 9
        // span 10 blocks.
        double dx = box.maxX() - box.minX() + 1;
        double dy = box.maxY() - box.minY() + 1;
        double dz = box.maxZ() - box.minZ() + 1;
        return Math.sqrt(dx * dx + dy * dy + dz * dz) + 0.5;
    }

    /**
     * A clip region at {@code point} facing {@code normal}, with the given half extents along
     * its axes, extending {@code maxDepth} deep.
     */
    private static double[] clipRegion(Vec3 point, Vec3 normal, Vec3 axisW, Vec3 axisH,
                                       double halfW, double halfH, double maxDepth) {
        // Layout of the 16 values: point(3), normal(3), axisW(3), halfW, axisH(3), halfH, near
        // offset, depth. Ghost and session regions are copied in strides of 16 on that basis.
        return new double[]{
                point.x, point.y, point.z,
                normal.x, normal.y, normal.z,
                axisW.x, axisW.y, axisW.z, halfW,
                axisH.x, axisH.y, axisH.z, halfH,
                CLIP_SKIN,
                maxDepth
        };
    }

    private static boolean isIdentity(Quaterniondc q) {
        // Uses |w| because q and -q are the same rotation. The result only decides the "(rotated)"
        // note in the log.
        return Math.abs(Math.abs(q.w()) - 1) < 1e-9;
    }

    /**
     * Sanity check: our image isometry and IP's own portal transform should agree on a probe
     * point. A mismatch is logged once.
     */
    private static void checkAgainstPortal(IPPortalIsometry isometry, Portal portal) {
        // The probe is off-centre and off the plane, so both a rotation error and a translation
        // error show up as distance.
        Vec3 probe = portal.getOriginPos()
                .add(portal.getAxisW().scale(1.7))
                .add(portal.getNormal().scale(-2.3))
                .add(0, 0.9, 0);
        double error = isometry.mapPoint(probe).distanceTo(portal.transformPoint(probe));
        // The flag is static, so only the first mismatch among all portals is ever logged.
        if (error > 1e-6 && !warnedMismatch) {
            warnedMismatch = true;
            LOGGER.warn("[IPStraddle] portal {}: image isometry and IP's portal transform differ by {} blocks"
                    + " (logged once)", portal.getUUID(), error);
        }
    }
}
