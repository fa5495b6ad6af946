/*
 * Schedules delayed render rebuilds for client ship plots after they finalize, and repeatedly
 * heals ships whose non-air sections stay uncompiled. onFinalized queues PendingRefresh entries,
 * and tick counts down those that match the ticking container's level. tick then runs each due
 * entry through refresh, or requeues it with one fewer retry, and after that calls sweep. sweep
 * runs once every SWEEP_INTERVAL_TICKS calls per container. It reads counts from
 * countSectionStates, tracks them per plot in SWEEP_STATE and calls refresh when a count stops
 * changing. refresh rebuilds render data and has FlwRefresh queue visual updates for the plot's
 * entities.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.engine_room.flywheel.lib.visualization.VisualizationHelper;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;
import dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;

/**
 * Guarantees that a finalized client ship whose section geometry never
 * actually compiles eventually gets healed instead of staying invisible.
 */
public class IPShipRenderWatchdog {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One monitor for the PENDING list and the SWEEP_STATE lookup; the PlotState fields inside a
     * ContainerState are updated outside it.
     */
    private static final Object LOCK = new Object();

    /**
     * Holds entries for every level; each tick counts down only those whose level is the ticking
     * container's level.
     */
    private static final List<PendingRefresh> PENDING = new ArrayList<>();
    /**
     * The first attempt comes 40 ticks after onFinalized; a missing sub-level gets up to 10 more
     * attempts 20 ticks apart, so the last one falls at 40 + 10 * 20 = 240 ticks.
     */
    private static final int FINALIZE_RETRIES = 10;
    private static final int FINALIZE_REBUILD_DELAY_TICKS = 40;
    private static final int FINALIZE_RETRY_DELAY_TICKS = 20;

    private static final int SWEEP_INTERVAL_TICKS = 20;           // scan at most once per second
    private static final int STABLE_SAMPLES = 3;                  // uncompiled count unchanged this many sweeps → stuck
    private static final int HEAL_COOLDOWN_SWEEPS = 10;           // don't immediately re-heal after a heal
    private static final int MAX_HEALS = 8;                       // stop retrying a permanently-broken ship after this many
    /**
     * Past this count countSectionStates stops scanning, so a very large ship yields counts for
     * only part of its sections.
     */
    private static final int MAX_SECTIONS_SCANNED = 8192;         // safety bound per ship per sweep

    /**
     * Keyed weakly by container, so the state of a dropped level's container goes with it; the
     * state holds no reference back to its container.
     */
    private static final Map<Object, ContainerState> SWEEP_STATE = new WeakHashMap<>();

    /** Queue a delayed render rebuild (with retries) for a finalized plot. */
    public static void onFinalized(Object level, long plotCoordinate) {
        try {
            synchronized (LOCK) {
                // Any exception while queuing is swallowed, so a finalization is never interrupted
                // by this call.
                PENDING.add(new PendingRefresh(level, plotCoordinate, FINALIZE_REBUILD_DELAY_TICKS, FINALIZE_RETRIES));
            }
        } catch (Throwable ignored) {}
    }

    /** Runs due refreshes and the stuck-ship sweep for the given container. */
    public static void tick(Object containerObj) {
        try {
            // Only client containers are handled; any other object makes the whole tick a no-op.
            if (!(containerObj instanceof ClientSubLevelContainer)) return;


            IPSablePortalSync.tickPortalSideWorlds();

            SubLevelContainer container = (SubLevelContainer) containerObj;

            // 1) Run due finalization refreshes.
            ArrayList<PendingRefresh> due = null;
            synchronized (LOCK) {
                if (!PENDING.isEmpty()) {
                    Iterator<PendingRefresh> it = PENDING.iterator();
                    while (it.hasNext()) {
                        PendingRefresh entry = it.next();
                        Object entryLevel = entry.level.get();
                        // A level that has been collected drops its entry without running it.
                        if (entryLevel == null) {
                            it.remove();
                            continue;
                        }
                        // Entries of other levels keep their remaining ticks until their own
                        // container ticks.
                        if (entryLevel != container.getLevel()) continue;

                        entry.ticksLeft--;
                        if (entry.ticksLeft <= 0) {
                            if (due == null) due = new ArrayList<>();
                            due.add(entry);
                            // Due entries are removed here and run after the lock is released, so
                            // render work never happens while LOCK is held.
                            it.remove();
                        }
                    }
                }
            }

            if (due != null) {
                for (PendingRefresh entry : due) {
                    int px = ChunkPos.getX(entry.plotCoordinate);
                    int pz = ChunkPos.getZ(entry.plotCoordinate);
                    SubLevel subLevel = container.getSubLevel(px, pz);
                    if (subLevel instanceof ClientSubLevel && !subLevel.isRemoved()) {
                        refresh(container, (ClientSubLevel) subLevel, px, pz, "scheduled");
                    } else if (entry.retriesLeft > 0) {
                        synchronized (LOCK) {
                            PENDING.add(new PendingRefresh(entry.level.get(), entry.plotCoordinate, FINALIZE_RETRY_DELAY_TICKS, entry.retriesLeft - 1));
                        }
                    }
                }
            }

            // 2) Continuous stuck-ship sweep (rate-limited to once per second).
            sweep(container);
        } catch (Throwable t) {
            // Only the exception's string is logged, not its stack trace.
            LOGGER.warn("[IPShipRenderWatchdog] error: {}", t.toString());
        }
    }

    /** Rebuild sub-level render data and queue an entity-visual rebuild for this ship's plot. */
    private static void refresh(SubLevelContainer container, ClientSubLevel subLevel, int plotX, int plotZ, String reason) {
        SubLevelRenderData renderData = subLevel.getRenderData();
        // Existing render data is rebuilt in place; without any, updateRenderData is asked to
        // create it.
        if (renderData != null) {
            renderData.rebuild();
        } else {
            subLevel.updateRenderData();
        }

        LOGGER.debug("[IPShipRenderWatchdog] rebuilt render data for plot {}, {} ({})", plotX, plotZ, reason);

        try {
            // A failure in the entity pass is ignored, so the section rebuild above still stands.
            FlwRefresh.refreshEntities(container, plotX, plotZ);
        } catch (Throwable ignored) {}
    }

    private static void sweep(SubLevelContainer container) {
        ContainerState state;
        synchronized (LOCK) {
            state = SWEEP_STATE.get(container);
            // Per-container state is created lazily on the first sweep call.
            if (state == null) {
                state = new ContainerState();
                SWEEP_STATE.put(container, state);
            }
            state.timer++;
            // The timer counts calls: starting from 0, the 20th call reaches 20, runs the scan and
            // resets the timer to 0.
            if (state.timer < SWEEP_INTERVAL_TICKS) return;
            state.timer = 0;
        }

        HashSet<Long> livePlots = new HashSet<>();
        for (SubLevel subLevel : container.getAllSubLevels()) {
            try {
                // Sub-levels skipped here never enter livePlots, so their bookkeeping is pruned at
                // the end.
                if (!(subLevel instanceof ClientSubLevel) || subLevel.isRemoved() || !((ClientSubLevel) subLevel).isFinalized()) continue;
                ClientSubLevel clientSubLevel = (ClientSubLevel) subLevel;

                ChunkPos plotPos = clientSubLevel.getPlot().plotPos;
                long key = ChunkPos.asLong(plotPos.x, plotPos.z);
                livePlots.add(key);

                PlotState ps = state.plots.get(key);
                if (ps == null) {
                    ps = new PlotState();
                    state.plots.put(key, ps);
                }

                /*
                 * Summary log whenever the counts change. This distinguishes
                 * "ship data is purged/air" from "ship still has content and the
                 * renderer dropped it".
                 */
                int[] counts = countSectionStates(clientSubLevel);
                // Logs only when either count differs from the last logged value; the -1 defaults
                // make the first scan of a plot always log.
                if (counts[0] != ps.loggedNonAir || counts[1] != ps.loggedUncompiled) {
                    ps.loggedNonAir = counts[0];
                    ps.loggedUncompiled = counts[1];
                    LOGGER.debug("[IPShipRenderWatchdog] ship {} in {}: {} non-air section(s), {} uncompiled",
                        subLevel.getUniqueId(), container.getLevel().dimension().location(), counts[0], counts[1]);
                }

                // During cooldown the latest count is still recorded but stable is not advanced,
                // so after cooldown the next equal count starts stable again from 0.
                if (ps.cooldown > 0) {
                    ps.cooldown--;
                    ps.lastUncompiled = counts[1];
                    continue;
                }


                int uncompiled = counts[1];

                // Zero uncompiled sections means the ship is healthy; heals resets, so a later
                // stuck episode gets the full MAX_HEALS again.
                if (uncompiled <= 0) {
                    ps.lastUncompiled = 0;
                    ps.stable = 0;
                    ps.heals = 0;
                    continue;
                }

                // Example: counts 5, 5, 5, 5 on successive sweeps. The first differs from -1, so
                // the else branch stores 5. The next three raise stable to 1, 2, 3, and the third
                // of them triggers a heal.
                if (uncompiled == ps.lastUncompiled) {
                    ps.stable += 1;
                    ps.lastUncompiled = uncompiled;

                    // After MAX_HEALS heals with the count never changing or reaching zero,
                    // healing stops while stable keeps growing.
                    if (ps.stable >= STABLE_SAMPLES && ps.heals < MAX_HEALS) {
                        ps.heals += 1;
                        ps.stable = 0;
                        ps.cooldown = HEAL_COOLDOWN_SWEEPS;
                        refresh(container, clientSubLevel, plotPos.x, plotPos.z,
                            "stuck: " + uncompiled + " uncompiled section(s), heal " + ps.heals + "/" + MAX_HEALS);
                    }
                } else {

                    // A changed count means compilation is progressing, so the stuck detection and
                    // heal budget start over.
                    ps.stable = 0;
                    ps.heals = 0;
                    ps.lastUncompiled = uncompiled;
                }
            } catch (Throwable ignore) {
            }
        }

        // Drop bookkeeping for sub-levels that no longer exist.
        if (state.plots.size() > livePlots.size()) {
            // Every live key was put into plots during the loop, so a larger plots map can only
            // mean stale keys remain.
            state.plots.keySet().retainAll(livePlots);
        }
    }

    /** @return {@code {nonAirSectionCount, uncompiledSectionCount}} for this ship. */

    private static int[] countSectionStates(ClientSubLevel subLevel) {
        int[] out = new int[2];
        ClientLevel level = subLevel.getLevel();
        // Other render data types or a missing level give {0, 0}, which sweep treats as fully
        // compiled.
        if (!(subLevel.getRenderData() instanceof VanillaChunkedSubLevelRenderData chunked) || level == null) return out;

        int processed = 0;
        for (SectionRenderDispatcher.RenderSection section : chunked.allRenderSections()) {
            if (++processed > MAX_SECTIONS_SCANNED) break;
            BlockPos origin = section.getOrigin();
            // Shifting by 4 turns the section's block origin into chunk coordinates.
            LevelChunk chunk = level.getChunk(origin.getX() >> 4, origin.getZ() >> 4);
            int sectionIndex = chunk.getSectionIndex(origin.getY());
            // Sections outside the chunk's vertical range are not counted.
            if (sectionIndex < 0 || sectionIndex >= chunk.getSectionsCount()) continue;
            // Air-only sections have nothing to compile, so they count toward neither total.
            if (chunk.getSection(sectionIndex).hasOnlyAir()) continue;

            out[0]++;
            if (section.getCompiled() == SectionRenderDispatcher.CompiledSection.UNCOMPILED) out[1]++;
        }
        return out;
    }

    private static final class PendingRefresh {
        /**
         * Held weakly so a queued refresh does not keep its level alive.
         */
        final WeakReference<Object> level;
        final long plotCoordinate;
        /**
         * The only mutable field; a retry builds a new entry rather than resetting this one.
         */
        int ticksLeft;
        final int retriesLeft;

        PendingRefresh(Object level, long plotCoordinate, int ticksLeft, int retriesLeft) {
            this.level = new WeakReference<>(level);
            this.plotCoordinate = plotCoordinate;
            this.ticksLeft = ticksLeft;
            this.retriesLeft = retriesLeft;
        }
    }

    private static final class ContainerState {
        int timer;
        final Map<Long, PlotState> plots = new HashMap<>();
    }

    private static final class PlotState {
        /**
         * -1 means no count seen yet, so the first real count never matches and never adds to
         * stable.
         */
        int lastUncompiled = -1;
        int loggedNonAir = -1;
        int loggedUncompiled = -1;
        int stable;
        int heals;
        /**
         * Measured in sweeps, not ticks: 10 sweeps is about 200 tick calls.
         */
        int cooldown;
    }

    private static class FlwRefresh {
        static void refreshEntities(SubLevelContainer container, int plotX, int plotZ) {
            // Looks the sub-level up again by plot coordinates; no sub-level at those coordinates
            // means no entity pass.
            SubLevel subLevel = container.getSubLevel(plotX, plotZ);
            if (subLevel == null) return;

            LevelPlot plot = subLevel.getPlot();
            if (!(container.getLevel() instanceof ClientLevel level)) {
                return;
            }

            int count = 0;
            for (Entity entity : level.entitiesForRendering()) {
                ChunkPos chunkPos = entity.chunkPosition();
                // Only entities standing in plot-space chunks can belong to a ship.
                if (!IPSableCompatHelper.isPlotSpaceChunk(chunkPos)) {
                    continue;
                }

                // Identity comparison with the ship's plot selects entities inside this particular
                // ship.
                if (container.getPlot(chunkPos) == plot) {
                    VisualizationHelper.queueUpdate(entity);
                    count++;
                }
            }

            // Logs only when at least one entity was queued.
            if (count > 0) {
                LOGGER.debug("[IPShipRenderWatchdog] queued flywheel visual rebuild for {} plot entities at {}, {}", count, plotX, plotZ);
            }
        }
    }
}
