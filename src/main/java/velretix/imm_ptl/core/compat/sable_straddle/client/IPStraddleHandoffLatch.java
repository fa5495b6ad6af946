package velretix.imm_ptl.core.compat.sable_straddle.client;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.network.client.SubLevelSnapshotInterpolator;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.compat.sable_straddle.IPPortalIsometry;

/**
 * While a ship is handing off to another client level, its old copy is held back from removal until
 * a copy in another level is drawable, or until a fixed deadline passes.
 * <p>
 * While held, the old copy is linked to the new copy: it follows the new copy's render pose mapped
 * back through the portal, and the old copy's snapshot history is carried over into the new copy's
 * interpolator so the new copy continues the same motion.
 */
public final class IPStraddleHandoffLatch {

    /**
     * Debug-level only; every latch link and release is logged here, so the messages stay out of
     * normal logs.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Upper bound on how long an old copy is held back.
     */
    private static final long MAX_MILLIS = 3000L;
    /**
     * Unused: the pose checks in link and samePose use their own
     * squared-distance thresholds.
     */
    private static final double MATCH_TOLERANCE = 0.001;

    /**
     * A held removal, keyed by the old copy.
     */
    private record Pending(ClientLevel level, int x, int z, ClientSubLevel ship, long deadline) {
    }

    /**
     * Identity maps: two copies of one ship in different levels share a unique id, so keys must be
     * the copy objects, not the id.
     */
    private static final Map<ClientSubLevel, Pending> PENDING = new IdentityHashMap<>();

    /**
     * Connects a held old copy to its replacement in the destination level.
     */
    private static final class Link {
        final ClientSubLevel replacement;
        final IPPortalIsometry isometry;

        /**
         * Difference between the replacement's rotation point and the held copy's, in destination space.
         */
        final Vector3dc plotShift;
        /**
         * Captured when the link is made; used only to report how long the link lasted when the
         * latch is released.
         */
        final long linkedAt = System.currentTimeMillis();
        int followedFrames;

        /**
         * The followed pose is cached per partial tick; reset every tick.
         */
        float cachedPartialTick = Float.NaN;
        final Pose3d cached = new Pose3d();

        Link(ClientSubLevel replacement, IPPortalIsometry isometry, Vector3dc plotShift) {
            this.replacement = replacement;
            this.isometry = isometry;
            this.plotShift = plotShift;
        }
    }

    /**
     * Holds at most one link per held copy; tryLink returns early if one exists, so a later
     * tracking event never replaces it.
     */
    private static final Map<ClientSubLevel, Link> LINKS = new IdentityHashMap<>();

    /**
     * The interpolation pointer a replacement continues from the held copy's clock, converging
     * towards the replacement's own pointer.
     */
    private static final class Timeline {
        double pointer;

        /**
         * Ticks in a row the own pointer was out of reach.
         */
        int unreachableTicks;

        Timeline(double pointer) {
            this.pointer = pointer;
        }
    }

    /**
     * Keyed by the replacement, not the held copy, because the replacement's pointer is the one
     * being steered.
     */
    private static final Map<ClientSubLevel, Timeline> TIMELINES = new IdentityHashMap<>();
    private static final double TIMELINE_CONVERGENCE = 0.1;
    /**
     * A gap above 20 ticks is treated as out of reach: the continued pointer then only advances by
     * one per call and no longer converges.
     */
    private static final double TIMELINE_REACH = 20.0;
    /**
     * After 101 out-of-reach calls in a row the timeline is dropped and the ship snaps to its own
     * pointer.
     */
    private static final int TIMELINE_MAX_UNREACHABLE_TICKS = 100;

    private IPStraddleHandoffLatch() {
    }

    /**
     * Drops every latch without removing any held copy; the caller is responsible for the levels
     * themselves.
     */
    static void clear() {
        PENDING.clear();
        LINKS.clear();
        TIMELINES.clear();
    }

    /**
     * Attempt hand-off deferral and return whether the removal was deferred.
     * <p>
     * A removal is deferred only for a ship that may be handing off to a different level.
     *
     * @return true if the removal was deferred.
     */
    public static boolean deferRemoval(Level level, int x, int z) {
        if (!(level instanceof ClientLevel ipLevel)) {
            return false;
        }
        SubLevelContainer container = SubLevelContainer.getContainer(ipLevel);
        if (!(container != null && container.getSubLevel(x, z) instanceof ClientSubLevel ship)) {
            return false;
        }
        // A copy already held must not get a second deadline; returning false lets the caller go
        // on with the removal.
        if (PENDING.containsKey(ship)) {
            return false;
        }
        // Hand-offs back into the same dimension are not held, since the new copy would occupy the
        // same container.
        if (IPStraddleClientSessions.mayBeHandingOff(ship) && !handsOffWithinLevel(ship)) {
            PENDING.put(ship, new Pending(ipLevel, x, z, ship,
                System.currentTimeMillis() + MAX_MILLIS));
            // The replacement may already be tracked; if not, onTracked links it later.
            tryLink(ship);
            return true;
        }
        return false;
    }

    /**
     * Whether any of the ship's render sessions leads back into the ship's own dimension.
     */
    private static boolean handsOffWithinLevel(ClientSubLevel ship) {
        for (IPStraddleClientSessions.Session session : IPStraddleClientSessions.renderSessionsOf(ship)) {
            if (session.destDim().equals(session.shipDim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Explicit release of held copies occupying the given slot or carrying the given id.
     */
    public static void releaseSlot(Level level, int x, int z, UUID id) {
        // Copied first because release mutates PENDING while the loop runs.
        for (Pending pending : List.copyOf(PENDING.values())) {
            if (pending.level() == level
                && ((pending.x() == x && pending.z() == z) || pending.ship().getUniqueId().equals(id))) {
                release(pending);
            }
        }
    }

    /**
     * Whether an old copy of the ship is currently being held.
     */
    public static boolean isPending(UUID ship) {
        for (ClientSubLevel pending : PENDING.keySet()) {
            if (pending.getUniqueId().equals(ship)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the latches whose deadline has passed, whose ship no longer hands off, or whose
     * replacement is ready.
     */
    public static void tick() {
        if (PENDING.isEmpty()) {
            return;
        }
        // Forces followedPose to recompute once per tick even if the partial tick value repeats.
        for (Link link : LINKS.values()) {
            link.cachedPartialTick = Float.NaN;
        }
        if (!TIMELINES.isEmpty()) {
            // Timelines of replacements that have since been removed would otherwise stay in the
            // map forever.
            TIMELINES.keySet().removeIf(SubLevel::isRemoved);
        }
        long now = System.currentTimeMillis();
        for (Pending pending : new ArrayList<>(PENDING.values())) {
            if (pending.ship().isRemoved()) {
                // Already removed elsewhere, so only the bookkeeping is dropped; calling release
                // would try to remove it again.
                PENDING.remove(pending.ship());
                LINKS.remove(pending.ship());
            } else if (now > pending.deadline() || !IPStraddleClientSessions.mayBeHandingOff(pending.ship())
                || replacementReady(pending.ship())) {
                release(pending);
            }
        }
    }

    private static void release(Pending pending) {
        PENDING.remove(pending.ship());
        Link link = LINKS.remove(pending.ship());
        LOGGER.debug("[IPStraddle] client: hand-off latch of ship {} released after {} ms ({}){}",
            pending.ship().getUniqueId(),
            System.currentTimeMillis() - (pending.deadline() - MAX_MILLIS),
            replacementReady(pending.ship())
                ? "new copy compiled"
                : "no compiled new copy",
            link == null
                ? ", never linked to the new copy"
                : ", linked " + (System.currentTimeMillis() - link.linkedAt) + " ms, followed it for "
                + link.followedFrames + " pose reads");
        SubLevelContainer container = SubLevelContainer.getContainer(pending.level());
        if (container == null) {
            return;
        }
        // The slot may already hold a different ship; removing it then would drop the wrong one.
        if (container.getSubLevel(pending.x(), pending.z()) != pending.ship()) {
            return;
        }
        container.removeSubLevel(pending.x(), pending.z(), SubLevelRemovalReason.REMOVED);
    }

    /**
     * Called when a ship is tracked in a level; links held copies of it in other levels.
     */
    public static void onTracked(Level level, UUID id) {
        if (PENDING.isEmpty() || !(level instanceof ClientLevel)) {
            return;
        }
        for (ClientSubLevel held : List.copyOf(PENDING.keySet())) {
            // Only copies in other levels; a copy tracked again in its own level is not a
            // replacement.
            if (held.getUniqueId().equals(id) && held.getLevel() != level) {
                tryLink(held);
            }
        }
    }

    private static void tryLink(ClientSubLevel held) {
        if (LINKS.containsKey(held)) {
            return;
        }
        for (IPStraddleClientSessions.Session session : IPStraddleClientSessions.renderSessionsOf(held)) {
            ClientLevel destLevel = ClientWorldLoader.getOptionalWorld(session.destDim());
            // A session leading back into the held copy's own level cannot supply a replacement.
            if (destLevel == held.getLevel()) {
                continue;
            }
            ClientSubLevelContainer container = destLevel == null
                ? null
                : ClientSubLevelContainer.getContainer(destLevel);
            if (container == null) {
                continue;
            }
            SubLevel other = container.getSubLevel(held.getUniqueId());
            if (other instanceof ClientSubLevel replacement && !replacement.isRemoved()) {
                link(held, replacement, session.isometry(), container);
                return;
            }
        }
    }

    /**
     * Links the held copy to its replacement. The newest held snapshot that maps onto a snapshot of
     * the replacement aligns the two tick counters; held snapshots older than the replacement's
     * buffer are then carried over into it.
     */
    private static void link(
        ClientSubLevel held, ClientSubLevel replacement, IPPortalIsometry isometry,
        ClientSubLevelContainer container
    ) {
        SubLevelSnapshotInterpolator interpolator = replacement.getInterpolator();
        List<SubLevelSnapshotInterpolator.Snapshot> history;
        // Snapshot buffers are locked on the list itself; the held history is copied so the two
        // locks are never held together.
        synchronized (held.getInterpolator().buffer) {
            history = new ArrayList<>(held.getInterpolator().buffer);
        }
        int added = 0;
        boolean droppedDuplicate = false;
        SubLevelSnapshotInterpolator.Snapshot heldMatch = null;
        SubLevelSnapshotInterpolator.Snapshot newMatch = null;
        synchronized (interpolator.buffer) {
            List<SubLevelSnapshotInterpolator.Snapshot> buffer = interpolator.buffer;
            // A fresh copy may start with two identical snapshots
            if (buffer.size() == 2 && samePose(buffer.get(0).pose(), buffer.get(1).pose())) {
                buffer.remove(1);
                droppedDuplicate = true;
            }
            search:
            for (int h = history.size() - 1; h >= 0; h--) {
                Pose3d mapped = isometry.mapPose(history.get(h).pose());
                for (SubLevelSnapshotInterpolator.Snapshot candidate : buffer) {
                    if (mapped.position().distanceSquared(candidate.pose().position()) <= 1e-06) {
                        heldMatch = history.get(h);
                        newMatch = candidate;
                        break search;
                    }
                }
            }
            // Without a match, the newest held snapshot, or the logical pose if there is none, is
            // the best reference for the plot shift.
            Pose3dc heldReference = heldMatch != null
                ? heldMatch.pose()
                : history.isEmpty() ? held.logicalPose() : history.getLast().pose();
            Vector3d plotShift = new Vector3d(replacement.logicalPose().rotationPoint())
                .sub(heldReference.rotationPoint());
            LINKS.put(held, new Link(replacement, isometry, plotShift));
            if (heldMatch != null && !buffer.isEmpty()) {
                // Example: held tick 500 matching new tick 120 gives offset -380, so held tick 490
                // maps to 110.
                int offset = newMatch.gameTick() - heldMatch.gameTick();
                int firstTick = buffer.getFirst().gameTick();
                for (SubLevelSnapshotInterpolator.Snapshot snapshot : history) {
                    // Only snapshots older than the replacement's first one are added, so its own
                    // data is never overwritten or duplicated.
                    if (snapshot.gameTick() + offset < firstTick) {
                        Pose3d mapped = isometry.mapPose(snapshot.pose());
                        mapped.rotationPoint().add(plotShift);
                        buffer.add(new SubLevelSnapshotInterpolator.Snapshot(snapshot.gameTick() + offset, mapped));
                        added++;
                    }
                }
                // Added snapshots go at the end, so sorting restores ascending tick order for
                // interpolation.
                buffer.sort(Comparator.comparingInt(SubLevelSnapshotInterpolator.Snapshot::gameTick));
            }
        }
        if (heldMatch != null) {
            continueTimeline(held, replacement, isometry, newMatch.gameTick() - heldMatch.gameTick());
        }
        LOGGER.debug("[IPStraddle] client: ship {} hand-off: new copy in {} linked to the held one ({}; {} older snapshot(s) carried over{}; {} new snapshot(s))",
            held.getUniqueId(),
            replacement.getLevel().dimension().location(),
            heldMatch == null
                ? "no snapshot pair matched"
                : "matched tick " + heldMatch.gameTick() + " -> " + newMatch.gameTick(),
            added,
            droppedDuplicate ? ", duplicate start snapshot dropped" : "",
            interpolator.buffer.size() - added);
    }

    /**
     * Moves the replacement onto the held copy's poses and lets it continue on the held level's
     * interpolation clock.
     */
    private static void continueTimeline(
        ClientSubLevel held, ClientSubLevel replacement, IPPortalIsometry isometry, int offset
    ) {
        ClientSubLevelContainer heldContainer = ClientSubLevelContainer.getContainer(held.getLevel());
        if (heldContainer != null && held.lastPose() instanceof Pose3d heldLast
            && replacement.lastPose() instanceof Pose3d replacementLast) {
            // Read back from LINKS because link always stores the link before this is called.
            Vector3dc plotShift = LINKS.get(held).plotShift;
            Pose3d last = isometry.mapPose(heldLast);
            last.rotationPoint().add(plotShift);
            Pose3d logical = isometry.mapPose(held.logicalPose());
            logical.rotationPoint().add(plotShift);
            replacementLast.set(last);
            replacement.logicalPose().set(logical);
            ((IPClientSubLevelExt) replacement).ip_invalidateRenderPose();
            TIMELINES.put(replacement,
                new Timeline(heldContainer.getInterpolation().mostRecentInterpolationTick + offset));
        }
    }

    /**
     * Replaces a ship's interpolation pointer by its continued timeline, which moves towards the
     * ship's own pointer by at most {@link #TIMELINE_CONVERGENCE} per call and is dropped once it
     * meets it or stays out of reach for too long.
     */
    public static double adjustPointer(ClientSubLevel ship, double pointer) {
        if (TIMELINES.isEmpty()) {
            return pointer;
        }
        Timeline timeline = TIMELINES.get(ship);
        if (timeline == null) {
            return pointer;
        }
        // Advances one tick per call, so this must be called exactly once per tick for each ship.
        timeline.pointer += 1.0;
        double gap = pointer - timeline.pointer;
        if (Math.abs(gap) > TIMELINE_REACH) {
            if (++timeline.unreachableTicks > TIMELINE_MAX_UNREACHABLE_TICKS) {
                TIMELINES.remove(ship);
                return pointer;
            }
            return timeline.pointer;
        }
        // The step is clamped to ±0.1; example: a gap of 3 closes over about 30 calls.
        timeline.pointer += Math.max(-TIMELINE_CONVERGENCE, Math.min(TIMELINE_CONVERGENCE, gap));
        if (Math.abs(pointer - timeline.pointer) < 1e-06) {
            TIMELINES.remove(ship);
            LOGGER.debug("[IPStraddle] client: ship {} back on its own dimension's interpolation clock",
                ship.getUniqueId());
        }
        return timeline.pointer;
    }

    private static boolean samePose(Pose3dc a, Pose3dc b) {
        return a.position().distanceSquared(b.position()) <= 1e-12
            && Math.abs(a.orientation().dot(b.orientation())) >= 0.999999999999;
    }

    /**
     * The pose a held copy should be drawn with: its replacement's render pose mapped back through
     * the portal, or null if the ship is not linked.
     */
    @Nullable
    public static Pose3dc followedPose(
        ClientSubLevel ship, float partialTick, boolean currentFrame
    ) {
        if (LINKS.isEmpty()) {
            return null;
        }
        Link link = LINKS.get(ship);
        // A link to itself would map the pose through the portal onto the same ship.
        if (link == null || link.replacement.isRemoved() || link.replacement == ship) {
            return null;
        }
        // Exact float comparison; NaN never equals anything, so after a reset this check always
        // misses.
        if (link.cachedPartialTick == partialTick) {
            return link.cached;
        }
        Pose3dc replacement = currentFrame
            ? link.replacement.renderPose()
            : link.replacement.renderPose(partialTick);
        Pose3d pose = link.isometry.unmapPose(replacement);
        // Undoes the plot shift added in link, putting the pose back into the held copy's
        // rotation-point frame.
        pose.rotationPoint().sub(link.plotShift);
        link.cached.set(pose);
        link.cachedPartialTick = partialTick;
        // Counted only for cache misses, so the figure logged on release is distinct pose reads.
        link.followedFrames++;
        return link.cached;
    }

    /**
     * Whether a drawable copy of the ship exists in another client level.
     */
    private static boolean replacementReady(ClientSubLevel ship) {
        // Before the world loader is initialised, no replacement is reported and the latch waits
        // until its deadline.
        if (!ClientWorldLoader.getIsInitialized()) {
            return false;
        }
        for (ClientLevel level : ClientWorldLoader.getClientWorlds()) {
            if (level == ship.getLevel()) {
                continue;
            }
            SubLevelContainer container = SubLevelContainer.getContainer(level);
            if (container == null) {
                continue;
            }
            SubLevel other = container.getSubLevel(ship.getUniqueId());
            if (other instanceof ClientSubLevel copy
                && !copy.isRemoved() && isDrawable(copy)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For chunked render data: at least one section and none of them uncompiled.
     */
    private static boolean isDrawable(ClientSubLevel ship) {
        SubLevelRenderData data = ship.getRenderData();
        if (data instanceof VanillaChunkedSubLevelRenderData chunked) {
            boolean any = false;
            for (SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
                if (section.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED) {
                    return false;
                }
                any = true;
            }
            return any;
        }
        // Other render data counts as drawable as soon as it exists; null means not drawable.
        return data != null;
    }
}
