package velretix.imm_ptl.core.compat.sable_straddle;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.IPPortalLookup;
import velretix.imm_ptl.core.compat.sable_integration.IPPhysicsStaffHooks;
import velretix.imm_ptl.core.compat.sable_integration.IPSableBridge;
import velretix.imm_ptl.core.compat.sable_integration.IPShipJoints;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRagdollGuard;
import velretix.imm_ptl.core.compat.sable_integration.IPShipRopeCompat;
import velretix.imm_ptl.core.compat.sable_integration.IPShipThroughPortalSync;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.nether_portal.BreakablePortalEntity;

/**
 * Decides each tick, per ship and nearby portal, whether a straddle session is opened, kept
 * or closed (see {@link IPStraddleSessions}), and hands ships that have crossed a portal off
 * to its destination. Ships tied together by joints or ropes cross as one group.
 */
final class IPStraddleController {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** How far the swept bounds are inflated when looking for nearby portals. */
    private static final double PORTAL_QUERY_INFLATION = 4.0;

    /** How many motion segments ahead a predicted entry opens a session early. */
    private static final double EARLY_OPEN_SEGMENTS = 1.0;

    /** Ships whose swept bounds exceed this volume (blocks^3) are not considered. */
    private static final double MAX_SUBLEVEL_VOLUME = 2_000_000.0;

    /**
     * Distance from the plane used by the frame-pressed check of a session and by
     * {@link #keepsOpen}.
     */
    private static final double KEEP_DISTANCE = 0.5;

    /** A session is kept open for at least this many ticks after it opened. */
    private static final long MIN_SESSION_TICKS = 10;

    /** Cooldown before retrying a hand-off whose loading in the destination failed. */
    private static final long FAILED_HANDOFF_RETRY_TICKS = 100;

    /** Speed a refused ship is pushed back out of the portal with. */
    private static final double REFUSED_PUSH_BACK_SPEED = 1.0;

    /** Margin passed to the crossing detector. */
    static final double DETECTION_MARGIN = 0.0;

    /** Frame contact at or above this holds a straddling ship back. */
    private static final double FRAME_PRESSED = 0.1;

    /** Frame contact below minus this counts as clear of the frame. */
    private static final double FRAME_TOUCHING = 0.05;

    private static final double FRAME_HELD_DEPTH = 0.5;

    /**
     * A ship overlapping the portal frame at least this deep for {@link #FRAME_STUCK_TICKS}
     * is let through the frame blocks it overlaps until it is free of them.
     */
    private static final double FRAME_STUCK_DEPTH = 0.25;
    /** See {@link #FRAME_STUCK_DEPTH}: how long that deep a frame contact must persist. */
    private static final long FRAME_STUCK_TICKS = 10;
    /** See {@link #FRAME_STUCK_DEPTH}: the tick each ship was first seen stuck that deep. */
    private static final Map<UUID, Long> STUCK_SINCE = new HashMap<>();
    /** The frame blocks each stuck ship is currently let through. */
    private static final Map<UUID, Set<BlockPos>> LET_THROUGH = new HashMap<>();

    /** How far past a face, and beside its opening, a tied ship counts as past that face. */
    private static final double PARTNER_REACH = 32.0;

    /** Throttle for {@link #declined}: (ship, portal) -> last log millis. */
    private static final Map<String, Long> DECLINED_LOGGED = new HashMap<>();

    private record Handoff(ServerSubLevel ship, ServerLevel level, velretix.imm_ptl.core.portal.Portal portal) {}

    /** A refused hand-off, remembered per ship until its retry tick. */
    private record Refusal(UUID portal, String reason, long retryTick) {}

    private static final Map<UUID, Refusal> REFUSALS = new HashMap<>();

    /**
     * When each queued ship started waiting for the ships tied to it. Pruned to the queue
     * every tick.
     */
    private static final Map<UUID, Long> WAITING_SINCE = new HashMap<>();

    /** How long a roped group waits for its members before a ship crosses alone. */
    private static final long GROUP_WAIT_TICKS = 100;

    /** Extra session depth while a ship waits at its portal for the ships tied to it. */
    private static final double WAITING_EXTRA_DEPTH = 16.0;

    /**
     * -Dip_aeronautics.debug.refuseHandoff: refuses every hand-off, so the refuse-and-push-back
     * path can be tested.
     */
    private static final boolean DEBUG_REFUSE_HANDOFF = Boolean.getBoolean("ip_aeronautics.debug.refuseHandoff");

    private IPStraddleController() {
    }

    static void reset() {
        REFUSALS.clear();
        DECLINED_LOGGED.clear();
        WAITING_SINCE.clear();
        STUCK_SINCE.clear();
        LET_THROUGH.clear();
    }

    /**
     * Every ship in every level is captured before any is evaluated, so group checks read
     * partners' state for this tick, whatever order the levels come in.
     */
    static void tick(MinecraftServer server, long gameTime) {
        // Capture every live ship before any ship is considered.
        for (ServerLevel level : server.getAllLevels()) {
            var container = SubLevelContainer.getContainer(level);
            if (container == null) {
                continue;
            }
            for (ServerSubLevel ship : container.getAllSubLevels()) {
                if (!ship.isRemoved()) {
                    IPShipCrossingDetector.capture(ship);
                }
            }
        }
        var activeKeys = new HashSet<IPStraddleSessions.Key>();
        var live = new HashSet<UUID>();
        var handoffs = new ArrayList<Handoff>();
        for (ServerLevel level : server.getAllLevels()) {
            var container = SubLevelContainer.getContainer(level);
            if (container == null) {
                continue;
            }
            // The list is copied because refusals and frame handling during the evaluation may
            // change the container.
            for (ServerSubLevel ship : List.copyOf(container.getAllSubLevels())) {
                if (ship.isRemoved()) {
                    continue;
                }
                live.add(ship.getUniqueId());
                try {
                    considerShip(level, ship, gameTime, activeKeys, handoffs);
                } catch (Throwable e) {
                    LOGGER.warn("[IPStraddle] ship {} failed", ship.getUniqueId(), e);
                }
            }
        }
        // Sessions not kept active this tick are closed. A ship that is gone gets its own reason,
        // so the two cases can be told apart in the logs.
        for (IPStraddleSessions.Key key : IPStraddleSessions.keys()) {
            if (!activeKeys.contains(key)) {
                IPStraddleSessions.close(key, live.contains(key.ship()) ? "away from the portal" : "ship gone");
            }
        }
        IPShipCrossingDetector.retain(live);
        REFUSALS.keySet().retainAll(live);
        STUCK_SINCE.keySet().retainAll(live);
        LET_THROUGH.keySet().retainAll(live);
        IPStraddleSessions.retainGhosts(live);
        IPPortalRims.retainLetThrough(live);
        IPPortalRims.tick(gameTime);

        // Hand-offs run once every ship has been considered.
        handOffAll(server, handoffs, gameTime);
    }

    private static void handOffAll(MinecraftServer server, List<Handoff> handoffs, long gameTime) {
        Map<UUID, Handoff> ready = new HashMap<>();
        for (Handoff handoff : handoffs) {
            ready.put(handoff.ship().getUniqueId(), handoff);
        }
        WAITING_SINCE.keySet().retainAll(ready.keySet());

        var done = new HashSet<UUID>();
        for (Handoff handoff : handoffs) {
            UUID shipId = handoff.ship().getUniqueId();
            if (done.contains(shipId)) {
                continue;
            }
            var roped = new boolean[]{false};
            var group = crossingGroup(handoff.level(), handoff.ship(), roped);
            Map<UUID, Handoff> members;
            if (group.size() > 1) {
                members = groupHandoffs(group, handoff, ready, gameTime);
                if (members == null) {
                    // The wait starts on the first tick the ship is queued and not ready; the
                    // entry is pruned in handOffAll as soon as the ship is no longer queued, so a
                    // ship that backs out starts waiting afresh next time.
                    long waitingSince = WAITING_SINCE.computeIfAbsent(shipId, $ -> gameTime);
                    // A roped group waits up to GROUP_WAIT_TICKS; a jointed one waits as long
                    // as its joints hold.
                    if (!roped[0] || gameTime - waitingSince < GROUP_WAIT_TICKS) {
                        if (waitingSince == gameTime) {
                            LOGGER.info("[IPStraddle] ship {} is through portal {}; waiting for the {} other ship(s) tied to it ({})",
                                shipId, handoff.portal().getUUID(), group.size() - 1,
                                roped[0] ? "roped: up to " + GROUP_WAIT_TICKS + " ticks"
                                    : "jointed: while the joints hold");
                        }
                        // Keep the waiting ship's session open while the others catch up.
                        waitForGroup(handoff, gameTime);
                        done.add(shipId);
                        continue;
                    }
                    LOGGER.info("[IPStraddle] ship {} waited {} ticks for the ships tied to it; crossing alone (its ropes to them break, its joints to them come apart)",
                        shipId, gameTime - waitingSince);
                    // The ship crosses alone. handOff gets a one-member group, so ropes are not
                    // treated as travelling with it.
                    group = Set.of(shipId);
                    members = Map.of(shipId, handoff);
                }
            } else {
                group = Set.of(shipId);
                members = Map.of(shipId, handoff);
            }

            Map<UUID, BlockPos> shifts = new HashMap<>();
            ServerLevel dest = null;
            // Every member is marked done before its own hand-off, so a member that fails is still
            // not handed off again under its own queue entry this tick.
            for (UUID member : group) {
                Handoff memberHandoff = members.get(member);
                done.add(member);
                WAITING_SINCE.remove(member);
                try {
                    IPSableBridge.Moved moved = handOff(server, memberHandoff, group);
                    if (moved != null) {
                        shifts.put(member, moved.shift());
                        dest = moved.sub().getLevel();
                    }
                } catch (Throwable e) {
                    LOGGER.error("[IPStraddle] hand-off of ship {} failed", member, e);
                }
            }
            // Move the group's rope anchors and joints by each member's plot-space shift.
            if (group.size() > 1 && dest != null) {
                IPShipRopeCompat.shiftLoadedAnchors(dest, shifts);
                IPShipJoints.shiftLoadedJoints(dest, shifts);
                LOGGER.info("[IPStraddle] {} ships tied together crossed as one group", shifts.size());
            }
        }
    }

    /**
     * The ships tied to this one by joints ({@link IPShipJoints}) or ropes
     * ({@link IPShipRopeCompat}), searched transitively; the group crosses together.
     */
    static Set<UUID> crossingGroup(ServerLevel level, ServerSubLevel ship) {
        return crossingGroup(level, ship, null);
    }

    /**
     * {@code roped}, when given, is set when the group contains a rope group of more than
     * one ship.
     */
    private static Set<UUID> crossingGroup(ServerLevel level, ServerSubLevel ship, @Nullable boolean[] roped) {
        var container = SubLevelContainer.getContainer(level);
        var group = new HashSet<UUID>();
        var inRopeGroup = new HashSet<UUID>();
        var queue = new ArrayDeque<ServerSubLevel>();
        group.add(ship.getUniqueId());
        queue.add(ship);
        while (!queue.isEmpty()) {
            ServerSubLevel member = queue.poll();
            var tied = new HashSet<>(IPShipJoints.partners(member));
            // Each rope group is asked for only once.
            if (!inRopeGroup.contains(member.getUniqueId())) {
                var ropeGroup = IPShipRopeCompat.ropeGroup(level, member);
                inRopeGroup.addAll(ropeGroup);
                tied.addAll(ropeGroup);
                if (roped != null && ropeGroup.size() > 1) {
                    roped[0] = true;
                }
            }
            for (UUID id : tied) {
                // group.add comes first, so an ID is queued at most once even if several members
                // name it. Partners that are removed, or not in this level's container, are still
                // group members but are not searched further.
                if (group.add(id) && container != null && container.getSubLevel(id) instanceof ServerSubLevel next
                    && !next.isRemoved()) {
                    queue.add(next);
                }
            }
        }
        return group;
    }

    /**
     * The hand-offs of every group member through the leader's passage, or null while any
     * member cannot go yet.
     */
    @Nullable
    private static Map<UUID, Handoff> groupHandoffs(Set<UUID> group, Handoff leader,
                                                    Map<UUID, Handoff> ready, long gameTime) {
        ServerLevel dest = leader.level().getServer().getLevel(leader.portal().getDestDim());
        var container = SubLevelContainer.getContainer(leader.level());
        if (dest == null || container == null) {
            return null;
        }
        var members = new HashMap<UUID, Handoff>();
        for (UUID member : group) {
            var memberHandoff = ready.get(member);
            // A member with no queue entry, or queued through a different passage, is checked
            // against the leader's portal. If it is not yet CROSSED, the whole group waits.
            if (memberHandoff == null || !samePassage(memberHandoff.portal(), leader.portal())) {
                // A member not queued for this passage goes along only if it is already
                // wholly past the leader's portal, even outside its opening.
                if (!(container.getSubLevel(member) instanceof ServerSubLevel ship) || ship.isRemoved()) {
                    return null;
                }
                IPShipCrossingDetector.State state = IPShipCrossingDetector.evaluate(
                    ship, IPShipCrossingDetector.blocks(ship, gameTime),
                    leader.portal(), leader.portal().getNormal().scale(-1), DETECTION_MARGIN);
                if (state.phase() != IPShipCrossingDetector.Phase.CROSSED) {
                    return null;
                }
                memberHandoff = new Handoff(ship, leader.level(), leader.portal());
                LOGGER.info("[IPStraddle] ship {} is past portal {} outside its opening; it crosses with the ships tied to it",
                    member, leader.portal().getUUID());
            }
            // One member that cannot be moved holds the whole group; the group never crosses in
            // part through this path.
            if (IPSableBridge.whyNotMovable(memberHandoff.ship(), memberHandoff.level(), dest) != null) {
                return null;
            }
            members.put(member, memberHandoff);
        }
        return members;
    }

    /** Parallel entities on one geometric doorway are one passage to a tied body. */
    private static boolean samePassage(velretix.imm_ptl.core.portal.Portal a, velretix.imm_ptl.core.portal.Portal b) {
        if (a.getUUID().equals(b.getUUID())) {
            return true;
        }
        // Separate entities count as one passage only if they share a destination dimension and
        // transform, have normals within about 2.6 degrees (dot above 0.999), and origins within
        // 1e-3 blocks.
        return a.getDestDim().equals(b.getDestDim())
            && IPPortalIsometry.of(a).sameAs(IPPortalIsometry.of(b))
            && a.getNormal().dot(b.getNormal()) > 0.999
            && a.getOriginPos().distanceToSqr(b.getOriginPos()) < 1e-6;
    }

    /** Keeps the waiting ship's session open, deepened by {@link #WAITING_EXTRA_DEPTH}. */
    private static void waitForGroup(Handoff handoff, long gameTime) {
        Vec3 normal = handoff.portal().getNormal().scale(-1);
        if (IPStraddleSessions.openOrRefresh(handoff.ship(), handoff.portal(), handoff.level(),
            normal, gameTime)) {
            IPStraddleSessions.setExtraDepth(
                new IPStraddleSessions.Key(handoff.ship().getUniqueId(), handoff.portal().getUUID()),
                WAITING_EXTRA_DEPTH);
        }
    }

    private static void considerShip(
        ServerLevel level,
        ServerSubLevel ship,
        long gameTime,
        Set<IPStraddleSessions.Key> activeKeys,
        List<Handoff> handoffs
    ) {
        // Ships with an empty plot and ragdoll sub-levels are ignored. They keep no session, so
        // any session they had closes at the end of the tick.
        if (ship.getPlot().getBoundingBox() == BoundingBox3i.EMPTY || IPShipRagdollGuard.isRagdollSubLevel(ship)) {
            return;
        }
        AABB swept = IPShipCrossingDetector.sweptBounds(ship);
        if (swept == null) {
            return;
        }
        // Larger swept volumes are still looked up, so their portal rims are still requested, but
        // they are never evaluated. For example, 200 x 100 x 100 is exactly 2,000,000 and passes;
        // one block more on any side does not.
        boolean predictable = swept.getXsize() * swept.getYsize() * swept.getZsize() <= MAX_SUBLEVEL_VOLUME;
        List<velretix.imm_ptl.core.portal.Portal> nearby = nearbyPortals(level, ship, swept.inflate(PORTAL_QUERY_INFLATION));
        // A ship that is let through the frame is checked until it is free, even with no portal near.
        if (predictable && (!nearby.isEmpty() || LET_THROUGH.containsKey(ship.getUniqueId()))) {
            letThroughFrameIfStuck(level, ship, IPShipCrossingDetector.blocks(ship, gameTime),
                nearby, gameTime);
        }
        if (nearby.isEmpty()) {
            return;
        }
        for (velretix.imm_ptl.core.portal.Portal portal : nearby) {
            IPPortalRims.need(level, portal, gameTime);
        }
        if (!predictable) {
            skipped(ship, nearby.get(0), "its swept bounds are larger than "
                + (int) MAX_SUBLEVEL_VOLUME + " blocks^3 (" + swept + ")");
            return;
        }
        List<BlockPos> blocks = IPShipCrossingDetector.blocks(ship, gameTime);
        if (blocks.isEmpty()) {
            skipped(ship, nearby.get(0), "no blocks were read from its plot ("
                + ship.getPlot().getLoadedChunks().size() + " loaded plot chunks, bounds "
                + ship.getPlot().getBoundingBox() + ")");
        }
        // Portals come sorted by UUID string, so the order in which faces are evaluated and
        // decided is the same every tick.
        for (velretix.imm_ptl.core.portal.Portal portal : nearby) {
            if (!isCanonicalFace(portal, nearby)) {
                skipped(ship, portal, "this portal entity duplicates another one of the same face (the other is used)");
                continue;
            }
            var key = new IPStraddleSessions.Key(ship.getUniqueId(), portal.getUUID());
            boolean haveSession = IPStraddleSessions.has(key);
            Vec3 normal = portal.getNormal().scale(-1);
            IPShipCrossingDetector.State state = IPShipCrossingDetector.evaluate(
                ship, blocks, portal, normal, DETECTION_MARGIN);

            // Early open: the ship is predicted to enter the opening within
            // EARLY_OPEN_SEGMENTS and stays clear of the frame on the way.
            boolean predicted = !haveSession
                && state.phase() == IPShipCrossingDetector.Phase.APPROACHING
                && IPShipCrossingDetector.willEnter(
                    ship, blocks, portal, normal, DETECTION_MARGIN,
                    EARLY_OPEN_SEGMENTS)
                && IPShipCrossingDetector.frameContactAhead(
                    level, ship, blocks, portal, normal, EARLY_OPEN_SEGMENTS) < -FRAME_TOUCHING;
            boolean straddling = state.phase() == IPShipCrossingDetector.Phase.STRADDLING
                && (haveSession || state.sweptThroughAperture())
                || predicted;

            // A session is kept only while the ship straddles inside the opening; straddling
            // beside it, across the frame's plane, closes the session and drops the detector's
            // motion history for the ship.
            if (haveSession && state.phase() == IPShipCrossingDetector.Phase.STRADDLING
                && !IPShipCrossingDetector.straddlesInsideAperture(
                    ship, blocks, portal, normal, DETECTION_MARGIN)) {
                IPStraddleSessions.close(key, "left the opening");
                IPShipCrossingDetector.forget(ship.getUniqueId());
                continue;
            }

            // A ship pressed into the frame does not straddle: its session closes, or none opens.
            if (state.phase() == IPShipCrossingDetector.Phase.STRADDLING
                && (haveSession ? state.maxDistance() < KEEP_DISTANCE : straddling)
                && !LET_THROUGH.containsKey(ship.getUniqueId())
                && IPShipCrossingDetector.frameContact(
                    level, ship, blocks, portal, normal) >= FRAME_PRESSED) {
                if (haveSession) {
                    IPStraddleSessions.close(key, "held by the portal's frame");
                    IPShipCrossingDetector.forget(ship.getUniqueId());
                    continue;
                }
                declined(ship, portal, state, "it is pressed into the portal's frame");
                continue;
            }

            if (!haveSession && state.phase() == IPShipCrossingDetector.Phase.STRADDLING && !straddling) {
                // This only logs; the loop goes on, so a straddling ship without a session can
                // still be handled by the crossed and close checks below.
                declined(ship, portal, state, "no block centre has moved through the opening yet");
            }

            if (straddling) {
                var twin = oppositeFace(portal, nearby);
                if (!ownsFace(twin, state, haveSession, predicted)) {
                    declined(ship, portal, state,
                        "the opposite face owns the doorway (entry direction " + state.sweptDirection() + ")");
                    continue;
                }
                // Before opening a session, a tied partner already past this face, or crossing the
                // opposite face, vetoes it, so a group is not split across two passages.
                if (!haveSession && partnerPastFace(level, ship, portal, normal)) {
                    declined(ship, portal, state, "a ship tied to it is already past this face"
                        + " without crossing it");
                    continue;
                }
                if (!haveSession && partnerCrossesOtherFace(level, ship, portal)) {
                    declined(ship, portal, state, "a ship tied to it crosses the opposite face"
                        + " of this doorway");
                    continue;
                }
                // Only one face of a doorway holds a session for a ship.
                boolean twinHasSession = twin != null && hasSession(ship, twin);
                if (twinHasSession) {
                    declined(ship, portal, state, "it has a session on the opposite face");
                    if (haveSession) {
                        IPStraddleSessions.close(key, "the opposite face of the doorway has a session");
                    }
                    continue;
                }
                if (IPStraddleSessions.openOrRefresh(ship, portal, level, normal, gameTime)) {
                    activeKeys.add(key);
                }
                continue;
            }
            // With a session, any crossing not heading back counts; without one, the ship must
            // have started before the plane and swept through the opening toward the destination.
            boolean throughOwnedFace = haveSession
                ? state.currentDirection() != IPShipCrossingDetector.Direction.TOWARD_SOURCE
                : state.startedBeforePlane() && state.sweptThroughAperture()
                    && state.sweptDirection() == IPShipCrossingDetector.Direction.TOWARD_DESTINATION;
            if (state.phase() == IPShipCrossingDetector.Phase.CROSSED && throughOwnedFace) {
                var twin = oppositeFace(portal, nearby);
                // The opposite face holds the session: it decides.
                if (!haveSession && twin != null && hasSession(ship, twin)) {
                    continue;
                }
                if (!ownsFace(twin, state, haveSession, false)) {
                    declined(ship, portal, state, "wholly past the plane, but the opposite"
                        + " face owns the doorway");
                    continue;
                }
                if (!haveSession && (partnerPastFace(level, ship, portal, normal)
                    || partnerCrossesOtherFace(level, ship, portal))) {
                    declined(ship, portal, state, "wholly past the plane, but the ships"
                        + " tied to it are on another passage");
                    continue;
                }
                String refusal = refusalReason(ship, level, portal, gameTime);
                if (refusal != null) {
                    if (refuse(ship, level, portal, normal, gameTime, refusal)) {
                        activeKeys.add(key);
                    }
                    // One decision per ship per tick.
                    return;
                }
                if (haveSession) {
                    activeKeys.add(key);
                }
                handoffs.add(new Handoff(ship, level, portal));
                // Hand-offs are only queued here and run after all ships are considered, so moving
                // one ship between levels never changes the containers still being iterated.
                return;
            } else if (!haveSession && state.phase() == IPShipCrossingDetector.Phase.CROSSED
                && !throughOwnedFace && state.currentDirection()
                    != IPShipCrossingDetector.Direction.NONE) {
                declined(ship, portal, state, "wholly past the plane without having entered"
                    + " through the opening (started before the plane: "
                    + state.startedBeforePlane() + ")");
            }

            // Crossed but heading back: keep the session.
            if (haveSession && state.phase() == IPShipCrossingDetector.Phase.CROSSED
                && state.currentDirection() == IPShipCrossingDetector.Direction.TOWARD_SOURCE) {
                // The session is only refreshed, and the ship never queued, while it moves back
                // toward the source after crossing.
                activeKeys.add(key);
                IPStraddleSessions.openOrRefresh(ship, portal, level, normal, gameTime);
                continue;
            }
            // Back before the plane but still near it and clear of the frame: keep the session.
            if (haveSession && state.phase() == IPShipCrossingDetector.Phase.APPROACHING
                && keepsOpen(key, state, gameTime)
                && IPShipCrossingDetector.frameContact(
                    level, ship, blocks, portal, normal) < -FRAME_TOUCHING) {
                activeKeys.add(key);
                IPStraddleSessions.openOrRefresh(ship, portal, level, normal, gameTime);
                continue;
            }
            if (haveSession) {
                IPStraddleSessions.close(key,
                    state.phase() != IPShipCrossingDetector.Phase.APPROACHING ? "left the aperture"
                        : keepsOpen(key, state, gameTime) ? "resting against the portal's frame"
                        : "backed out");
                IPShipCrossingDetector.forget(ship.getUniqueId());
                // Return, not continue: once a session closes, the ship is not checked against the
                // other nearby portals until the next tick.
                return;
            }
        }
    }

    /**
     * A ship overlapping the portal frame at least {@link #FRAME_STUCK_DEPTH} deep for
     * {@link #FRAME_STUCK_TICKS} ticks is let through the frame blocks it overlaps, until it
     * overlaps none of them.
     */
    private static void letThroughFrameIfStuck(ServerLevel level, ServerSubLevel ship,
                                               List<BlockPos> blocks,
                                               List<velretix.imm_ptl.core.portal.Portal> nearby,
                                               long gameTime) {
        UUID id = ship.getUniqueId();
        var overlapping = new HashMap<BlockPos, Double>();
        double deepest = Double.NEGATIVE_INFINITY;
        velretix.imm_ptl.core.portal.Portal deepestPortal = null;
        for (velretix.imm_ptl.core.portal.Portal portal : nearby) {
            if (!isCanonicalFace(portal, nearby) || blocks.isEmpty()) {
                continue;
            }
            double depth = IPShipCrossingDetector.frameOverlaps(
                level, ship, blocks, portal, portal.getNormal().scale(-1), DETECTION_MARGIN,
                overlapping);
            if (depth > deepest) {
                deepest = depth;
                deepestPortal = portal;
            }
        }

        // Once a ship is let through, only the overlap decides: it is released when it overlaps no
        // frame blocks, and otherwise its let-through set follows the current overlap even if that
        // is shallower than FRAME_STUCK_DEPTH.
        Set<BlockPos> current = LET_THROUGH.get(id);
        if (current != null) {
            if (overlapping.isEmpty()) {
                LET_THROUGH.remove(id);
                IPStraddleSessions.setGhosts(ship, level, List.of());
                IPPortalRims.setLetThrough(ship, false);
                LOGGER.info("[IPStraddle] ship {} is free of the portal frame: it collides with the frame again", id);
            } else if (!current.equals(overlapping.keySet())) {
                // Still overlapping: let it through exactly the blocks it overlaps now.
                LET_THROUGH.put(id, new HashSet<>(overlapping.keySet()));
                IPStraddleSessions.setGhosts(ship, level, new ArrayList<>(overlapping.keySet()));
            }
            return;
        }

        // A contact shallower than FRAME_STUCK_DEPTH resets the timer, so the FRAME_STUCK_TICKS
        // must run in a row.
        if (deepest < FRAME_STUCK_DEPTH) {
            STUCK_SINCE.remove(id);
            return;
        }
        long since = STUCK_SINCE.computeIfAbsent(id, $ -> gameTime);
        if (gameTime - since < FRAME_STUCK_TICKS) {
            return;
        }
        STUCK_SINCE.remove(id);
        // Here deepest is at least 0.25, so some portal set deepestPortal and it is not null when
        // logged below.
        LET_THROUGH.put(id, new HashSet<>(overlapping.keySet()));
        IPStraddleSessions.setGhosts(ship, level, new ArrayList<>(overlapping.keySet()));
        IPPortalRims.setLetThrough(ship, true);
        LOGGER.info("[IPStraddle] ship {} is stuck {} blocks deep in the frame of portal {}: "
                + "letting it through {} frame block(s) until it is free",
            id, String.format("%.2f", deepest), deepestPortal.getUUID(), overlapping.size());
    }

    /**
     * Whether a session stays open: the ship is within {@link #KEEP_DISTANCE} behind the plane,
     * or the session is younger than {@link #MIN_SESSION_TICKS} ticks.
     */
    private static boolean keepsOpen(IPStraddleSessions.Key key, IPShipCrossingDetector.State state, long gameTime) {
        IPStraddleSessions.Session session = IPStraddleSessions.get(key);
        // maxDistance of -0.5 or more keeps the session open. For example, -0.4 keeps it and -0.6
        // does not, unless the session opened fewer than 10 ticks ago.
        return state.maxDistance() >= -KEEP_DISTANCE
            || session != null && gameTime - session.openedTick < MIN_SESSION_TICKS;
    }

    /** Why the ship cannot be handed off through this portal now, or null if it can. */
    @Nullable
    private static String refusalReason(ServerSubLevel ship, ServerLevel level,
                                        velretix.imm_ptl.core.portal.Portal portal, long gameTime) {
        ServerLevel dest = level.getServer().getLevel(portal.getDestDim());
        if (dest == null) {
            return "its destination " + portal.getDestDim().location() + " is not loaded";
        }
        if (DEBUG_REFUSE_HANDOFF) {
            return "hand-offs are switched off for testing (-Dip_aeronautics.debug.refuseHandoff)";
        }
        Refusal last = REFUSALS.get(ship.getUniqueId());
        // A remembered refusal only applies to the same portal, and only until its retry tick.
        // refuse sets the retry tick to the current tick, so most refusals are asked again on the
        // next tick; only a failed load holds for 100 ticks.
        if (last != null && last.portal().equals(portal.getUUID()) && gameTime < last.retryTick()) {
            return last.reason();
        }
        return IPSableBridge.whyNotMovable(ship, level, dest);
    }

    /** Logs a declined crossing for a portal that was not evaluated. */
    private static void skipped(ServerSubLevel ship, velretix.imm_ptl.core.portal.Portal portal, String reason) {
        declined(ship, portal, IPShipCrossingDetector.State.EMPTY, reason);
    }

    /** Logs a declined crossing at debug level, at most once per second per (ship, portal). */
    private static void declined(ServerSubLevel ship, velretix.imm_ptl.core.portal.Portal portal,
                                 IPShipCrossingDetector.State state, String reason) {
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        // The throttle uses wall-clock time, not game ticks, so it behaves the same under lag or a
        // sped-up tick rate.
        long now = System.currentTimeMillis();
        String key = ship.getUniqueId() + " " + portal.getUUID();
        Long last = DECLINED_LOGGED.get(key);
        if (last != null && now - last < 1000) {
            return;
        }
        DECLINED_LOGGED.put(key, now);
        // Bound the throttle map.
        if (DECLINED_LOGGED.size() > 1024) {
            DECLINED_LOGGED.clear();
        }
        LOGGER.debug("[IPStraddle] ship {} at portal {} (facing {}) not crossing: {} "
                + "[phase {}, swept through opening {}, entry {}, moving {}, nearest-to-far distance {}]",
            ship.getUniqueId(), portal.getUUID(), portal.getNormal(), reason,
            state.phase(), state.sweptThroughAperture(), state.sweptDirection(),
            state.currentDirection(), String.format("%.2f", state.maxDistance()));
    }

    /**
     * True when a ship tied to this one is up to {@link #PARTNER_REACH} past this portal's
     * face, within that reach of its opening, without crossing through this passage.
     */
    private static boolean partnerPastFace(ServerLevel level, ServerSubLevel ship,
                                           velretix.imm_ptl.core.portal.Portal portal, Vec3 normal) {
        var group = crossingGroup(level, ship);
        if (group.size() < 2) {
            return false;
        }
        var container = SubLevelContainer.getContainer(level);
        if (container == null) {
            return false;
        }
        Vec3 portalOrigin = portal.getOriginPos();
        for (UUID id : group) {
            if (!id.equals(ship.getUniqueId())
                && container.getSubLevel(id) instanceof ServerSubLevel partner) {
                Vector3dc position = partner.logicalPose().position();
                Vec3 partnerCentre = new Vec3(position.x(), position.y(), position.z());
                Vec3 rel = partnerCentre.subtract(portalOrigin);
                double depth = rel.dot(normal);
                // The partner's pose centre must be in front of the face, at most 32 blocks deep,
                // and within 32 blocks of the opening's half-width and half-height on each axis. A
                // partner with its own session on this passage does not count.
                if (depth > 0 && depth <= PARTNER_REACH
                    && Math.abs(rel.dot(portal.getAxisW())) <= portal.getWidth() * 0.5 + PARTNER_REACH
                    && Math.abs(rel.dot(portal.getAxisH())) <= portal.getHeight() * 0.5 + PARTNER_REACH
                    && !crossingThrough(id, portal)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** True when a ship tied to this one has a session on the opposite face of this doorway. */
    private static boolean partnerCrossesOtherFace(ServerLevel level, ServerSubLevel ship,
                                                   velretix.imm_ptl.core.portal.Portal portal) {
        // Only ships of the same crossing group count, and only on a face at the same origin
        // (within 1e-3 blocks) whose normal points the other way (dot below -0.999); the ship's
        // own sessions are ignored.
        var group = crossingGroup(level, ship);
        if (group.size() < 2) {
            return false;
        }
        boolean[] found = {false};
        IPStraddleSessions.forEach(session -> {
            if (!session.key.ship().equals(ship.getUniqueId())
                && group.contains(session.key.ship())
                && session.portal.getOriginPos().distanceToSqr(portal.getOriginPos()) < 1.0e-6
                && session.portal.getNormal().dot(portal.getNormal()) < -0.999) {
                found[0] = true;
            }
        });
        return found[0];
    }

    /** Whether this ship has one of its own sessions on this exact passage. */
    private static boolean crossingThrough(UUID shipId, velretix.imm_ptl.core.portal.Portal portal) {
        boolean[] found = {false};
        IPStraddleSessions.forEach(session -> {
            if (session.key.ship().equals(shipId) && samePassage(session.portal, portal)) {
                found[0] = true;
            }
        });
        return found[0];
    }

    static boolean isShipPortal(Entity entity) {
        return entity instanceof velretix.imm_ptl.core.portal.Portal portal
            && portal.isTeleportable()
            && portal.getDestDim() != null
            && Math.abs(portal.getScale() - 1.0) <= 1.0e-4;
    }

    private static boolean hasSession(ServerSubLevel ship, velretix.imm_ptl.core.portal.Portal face) {
        return IPStraddleSessions.has(new IPStraddleSessions.Key(ship.getUniqueId(), face.getUUID()));
    }

    /**
     * Whether this face may take the crossing: always without an opposite face, a session or a
     * prediction, otherwise only when the ship swept through toward the destination.
     */
    private static boolean ownsFace(@Nullable velretix.imm_ptl.core.portal.Portal twin,
                                    IPShipCrossingDetector.State state, boolean haveSession, boolean predicted) {
        return twin == null || haveSession || predicted
            || state.sweptDirection() == IPShipCrossingDetector.Direction.TOWARD_DESTINATION;
    }

    /**
     * The portal entity on the same doorway's opposite face: its flipped portal when linked,
     * else a coincident candidate of the same size facing the other way.
     */
    @Nullable
    private static velretix.imm_ptl.core.portal.Portal oppositeFace(
        velretix.imm_ptl.core.portal.Portal portal, List<velretix.imm_ptl.core.portal.Portal> candidates
    ) {
        var extension = velretix.imm_ptl.core.portal.PortalExtension.get(portal);
        var twin = extension.flippedPortal;
        // If the linked flipped portal is not loaded in memory, it is looked up by ID in this
        // level. A removed twin falls back to the geometric search among the nearby candidates.
        if (twin == null && extension.flippedPortalId != null
            && portal.level() instanceof ServerLevel here
            && here.getEntity(extension.flippedPortalId) instanceof velretix.imm_ptl.core.portal.Portal loaded) {
            twin = loaded;
        }
        if (twin != null && !twin.isRemoved()) {
            return twin;
        }
        for (velretix.imm_ptl.core.portal.Portal candidate : candidates) {
            if (candidate == portal) {
                continue;
            }
            // The geometric twin must share its origin within 1e-6 blocks, face exactly the other
            // way (dot of -0.999999 or below), and match the width and height within 1e-6.
            if (portal.getOriginPos().distanceToSqr(candidate.getOriginPos()) <= 1.0e-12
                && portal.getNormal().dot(candidate.getNormal()) <= -0.999999
                && Math.abs(portal.getWidth() - candidate.getWidth()) <= 1.0e-6
                && Math.abs(portal.getHeight() - candidate.getHeight()) <= 1.0e-6) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * When several coincident portal entities of the same face and destination span one
     * doorway, exactly one is canonical and the others decline: the one whose UUID string
     * sorts lowest.
     */
    private static boolean isCanonicalFace(velretix.imm_ptl.core.portal.Portal portal,
                                           List<velretix.imm_ptl.core.portal.Portal> candidates) {
        for (velretix.imm_ptl.core.portal.Portal other : candidates) {
            if (other == portal || !portal.getDestDim().equals(other.getDestDim())) {
                continue;
            }
            if (portal.getOriginPos().distanceToSqr(other.getOriginPos()) > 1.0e-12
                || portal.getDestPos().distanceToSqr(other.getDestPos()) > 1.0e-12
                || Math.abs(portal.getWidth() - other.getWidth()) > 1.0e-6
                || Math.abs(portal.getHeight() - other.getHeight()) > 1.0e-6
                || portal.getNormal().dot(other.getNormal()) < 0.999999) {
                continue;
            }
            // Ties are broken by UUID string order, which matches the sort in nearbyPortals, so
            // every tick picks the same entity and one doorway never opens two sessions for one
            // ship.
            if (portal.getUUID().toString().compareTo(other.getUUID().toString()) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the transform and moves the ship. Returns null when it was not moved: removed,
     * destination not loaded, refused, or loading it in the destination failed.
     * {@code travelling} is the tied group it crosses with.
     */
    @Nullable
    private static IPSableBridge.Moved handOff(MinecraftServer server, Handoff handoff, Set<UUID> travelling) {
        ServerSubLevel ship = handoff.ship();
        if (ship.isRemoved()) {
            return null;
        }
        velretix.imm_ptl.core.portal.Portal portal = handoff.portal();
        ServerLevel dest = server.getLevel(portal.getDestDim());
        if (dest == null) {
            return null;
        }
        UUID shipId = ship.getUniqueId();

        // This is checked again at hand-off time, since things may have changed since the ship was
        // queued.
        String refusal = IPSableBridge.whyNotMovable(ship, handoff.level(), dest);
        if (refusal != null) {
            refuse(ship, handoff.level(), portal, portal.getNormal().scale(-1), server.getTickCount(), refusal);
            // It stays behind: its ropes to the rest of the group break.
            if (travelling.size() > 1) {
                // A member that stays behind breaks only its own ropes; the rest of the group
                // still crosses.
                IPShipRopeCompat.breakAttachedRopes(handoff.level(), ship, Set.of(shipId));
            }
            return null;
        }

        IPPortalIsometry isometry = IPPortalIsometry.of(portal);
        Vector3dc pos = ship.logicalPose().position();
        Vec3 posInSourceBlockSpace = new Vec3(pos.x(), pos.y(), pos.z());
        Vec3 newPos = isometry.mapPoint(posInSourceBlockSpace);
        // The motion of the last tick is mapped into the destination frame, so the crossing
        // detector there sees the same direction of travel.
        Vec3 destinationDisplacement = isometry.mapVec(toVec3(pos).subtract(toVec3(ship.lastPose().position())));
        Quaterniond rotation = new Quaterniond(isometry.rotation());
        IPSableBridge.Velocity carriedVelocity = null;
        // Carry the velocity through the portal: via the mount when the portal has one,
        // else mapped by the portal transform.
        RigidBodyHandle body = RigidBodyHandle.of(ship);
        IPShipPortalAnchors.Mount mount = IPShipPortalAnchors.mountFor(portal);
        if (body != null && mount != null) {
            Vector3d[] carried = IPMountedStraddle.handoffVelocity(
                mount, isometry, posInSourceBlockSpace, newPos,
                body.getLinearVelocity(new Vector3d()), body.getAngularVelocity(new Vector3d()));
            carriedVelocity = new IPSableBridge.Velocity(carried[0], carried[1]);
        } else if (body != null) {
            carriedVelocity = new IPSableBridge.Velocity(toVector(isometry.mapVec(toVec3(body.getLinearVelocity(new Vector3d())))),
                toVector(isometry.mapVec(toVec3(body.getAngularVelocity(new Vector3d())))));
        }

        // Let-through state belongs to the source level's frame, so it is removed before the move.
        if (LET_THROUGH.remove(shipId) != null) {
            IPStraddleSessions.setGhosts(ship, handoff.level(), List.of());
        }
        STUCK_SINCE.remove(shipId);
        // Every session of this ship closes, not just the one on this portal, because after the
        // move it is in another level.
        IPStraddleSync.markHandedOff(new IPStraddleSessions.Key(shipId, portal.getUUID()));
        for (IPStraddleSessions.Key key : IPStraddleSessions.keys()) {
            if (key.ship().equals(shipId)) {
                IPStraddleSessions.close(key, "handed off to " + dest.dimension().location());
            }
        }
        IPShipCrossingDetector.forget(shipId);

        LOGGER.info(
            "[IPStraddle] ship {} is through portal {}: handing off {} -> {} at {} with velocity {}",
            shipId, portal.getUUID(), handoff.level().dimension().location(),
            dest.dimension().location(), newPos, carriedVelocity == null ? "none" : carriedVelocity.linear()
        );
        // The last pose is sent again and both poses are copied before the move, so the trace can
        // compare them with where the ship arrived.
        IPShipThroughPortalSync.resendLastPose(handoff.level(), ship);
        Pose3d sentPose = new Pose3d(ship.lastNetworkedPose());
        Pose3d handoffPose = new Pose3d(ship.logicalPose());
        IPSableBridge.Moved moved = IPSableBridge.moveThroughPortal(ship, handoff.level(), dest, newPos, rotation,
            carriedVelocity, travelling);
        if (IPStraddleDebugTrace.ENABLED && moved != null) {
            Pose3d mapped = isometry.mapPose(handoffPose);
            Pose3dc arrived = moved.sub().logicalPose();
            LOGGER.info("[IPStraddle] trace: hand-off pose vs last sent {} m; "
                    + "arrived vs mapped: position {} m, rotation point {} (old {}), last pose {} m",
                handoffPose.position().distance(sentPose.position()),
                arrived.position().distance(mapped.position()), arrived.rotationPoint(),
                handoffPose.rotationPoint(),
                moved.sub().lastPose().position().distance(arrived.position()));
        }
        if (moved == null) {
            LOGGER.warn("[IPStraddle] hand-off of ship {} failed (see above)", shipId);
            onHandoffFailed(handoff, server.getTickCount(), travelling);
        } else {
            // A successful move clears any remembered refusal, so a later crossing back is not
            // blocked by an old one.
            REFUSALS.remove(shipId);
            // Seed the detector at the destination with the mapped motion and the mapped portal plane.
            IPShipCrossingDetector.seedArrival(
                moved.sub(), destinationDisplacement,
                isometry.mapPoint(portal.getOriginPos()),
                isometry.mapVec(portal.getNormal().scale(-1)),
                server.getTickCount());
            IPStraddleDebugTrace.onHandedOff(shipId, server.getTickCount());
            LOGGER.info("[IPStraddle] ship {} arrived in {} (plot-space shift {})",
                shipId, dest.dimension().location(), moved.shift());
            IPShipThroughPortalSync.onShipLeftDimension(server, shipId, handoff.level().dimension());
            IPShipThroughPortalSync.onShipArrived(dest, moved.sub());
            IPStraddleSeats.onHandedOff(handoff.level(), dest, shipId, moved);
            IPPhysicsStaffHooks.onShipMoved(handoff.level(), dest, shipId, portal, moved);
        }
        return moved;
    }

    /**
     * A hand-off that failed while loading the ship in the destination: remembers the refusal
     * for {@link #FAILED_HANDOFF_RETRY_TICKS} and pushes the ship, if it is still in its source
     * level, back out of the portal.
     */
    private static void onHandoffFailed(Handoff handoff, long gameTime, Set<UUID> travelling) {
        UUID shipId = handoff.ship().getUniqueId();
        // This refusal holds for 100 ticks; refuse, called below, keeps that retry tick, because
        // the portal is the same.
        REFUSALS.put(shipId, new Refusal(handoff.portal().getUUID(),
            "loading it in the destination failed", gameTime + FAILED_HANDOFF_RETRY_TICKS));
        var container = SubLevelContainer.getContainer(handoff.level());
        if (container != null
            && container.getSubLevel(shipId) instanceof ServerSubLevel restored
            && !restored.isRemoved()) {
            if (travelling.size() > 1) {
                IPShipRopeCompat.breakAttachedRopes(handoff.level(), restored, Set.of(shipId));
            }
            refuse(restored, handoff.level(), handoff.portal(),
                handoff.portal().getNormal().scale(-1), gameTime,
                "loading it in the destination failed");
        }
    }

    /**
     * Logs a refused hand-off (once per portal and reason), remembers it, keeps the ship's
     * session open and pushes the ship back out of the portal. Returns whether the session
     * is open.
     */
    private static boolean refuse(ServerSubLevel ship, ServerLevel level, velretix.imm_ptl.core.portal.Portal portal,
                               Vec3 normal, long gameTime, String reason) {
        Refusal last = REFUSALS.get(ship.getUniqueId());
        if (last == null || !last.portal().equals(portal.getUUID()) || !last.reason().equals(reason)) {
            LOGGER.info("[IPStraddle] ship {} is through portal {} but cannot be handed off: {}; pushed back",
                ship.getUniqueId(), portal.getUUID(), reason);
        }
        // An earlier refusal at the same portal keeps its retry tick, whatever the reason now.
        long retryTick = last != null && last.portal().equals(portal.getUUID()) ? last.retryTick()
            : gameTime;
        REFUSALS.put(ship.getUniqueId(), new Refusal(portal.getUUID(), reason, retryTick));
        boolean open = IPStraddleSessions.openOrRefresh(ship, portal, level, normal, gameTime);
        // The push points along the portal's normal, which is the opposite of the crossing normal,
        // so the ship goes back toward the source side.
        IPSableBridge.pushBackOutOfPortal(ship, normal.scale(-1), REFUSED_PUSH_BACK_SPEED);
        return open;
    }

    private static Vec3 toVec3(Vector3dc v) {
        return new Vec3(v.x(), v.y(), v.z());
    }

    private static Vector3d toVector(Vec3 v) {
        return new Vector3d(v.x, v.y, v.z);
    }

    /**
     * The ship portals touching the given bounds, except those the ship carries, plus the
     * portals the ship still has sessions on in this level; sorted by UUID.
     */
    private static List<velretix.imm_ptl.core.portal.Portal> nearbyPortals(
        ServerLevel level, ServerSubLevel ship, AABB sweptBounds
    ) {
        var result = new ArrayList<velretix.imm_ptl.core.portal.Portal>();
        for (velretix.imm_ptl.core.portal.Portal portal : IPPortalLookup.touching(
            level, sweptBounds, p -> isShipPortal(p) && !IPShipPortalAnchors.isCarriedBy(p, ship))
        ) {
            if (portal instanceof BreakablePortalEntity breakable
                && !breakable.isIntactNow()) {
                // Its portal blocks are gone: break it and leave it out.
                LOGGER.info("[IPStraddle] ignoring and breaking {}: its portal blocks are no longer in place", portal);
                breakable.breakPortalNow();
                continue;
            }
            result.add(portal);
        }
        IPStraddleSessions.forEach(session -> {
            // Session portals are kept even when they no longer touch the bounds, so sessions can
            // close or be kept through this loop. They are matched by identity of the ship and the
            // level.
            if (session.ship == ship && session.source == level
                && !session.portal.isRemoved() && !result.contains(session.portal)) {
                result.add(session.portal);
            }
        });
        // The order is the same every tick and matches the tie-break in isCanonicalFace.
        result.sort(Comparator.comparing(p -> p.getUUID().toString()));
        return result;
    }
}
