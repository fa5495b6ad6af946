/*
 * Mirrors client chunk loads and drops into sable's per-ship plots. onChunkLoaded and
 * onChunkDropped return early when sable is not installed or the chunk lies outside plot space,
 * then hand off to Impl, which finds the level's sub-level container and the plot covering the
 * chunk. A loaded chunk is wrapped in a PlotChunkHolder and put in its plot slot, and a holder
 * wrapping a different chunk object is replaced. A dropped chunk loses its holder, its loaded-list
 * entry and its block entity actors. Because a chunk can arrive before its ship, the first load
 * seen for a container attaches an observer whose backfill registers the chunks IP's map already
 * stores in the new ship's range.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.fml.loading.LoadingModList;

import org.slf4j.Logger;

import velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap;
import velretix.imm_ptl.core.compat.mixin_sable.IPLevelPlotAccessor;

public final class IPSableClientPlotChunks {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Same check as {@link IPSableCompatHelper#isPlotSpaceChunk}, on raw chunk
     * coordinates.
     */
    private static boolean isPlotSpace(final int cx, final int cz) {
        // The bound is exclusive, so chunk x = 100000 is not plot space but 100001 and -100001 are.
        return Math.abs(cx) > IPSableCompatHelper.PLOT_SPACE_CHUNK_THRESHOLD
            || Math.abs(cz) > IPSableCompatHelper.PLOT_SPACE_CHUNK_THRESHOLD;
    }
    
    /**
     * Resolved once at class load. The calls below sit on the client chunk-load path.
     */
    private static final boolean SABLE =
        LoadingModList.get().getModFileById("sable") != null;
    
    /**
     * ship spaces this client already watches, so an observer is added once per
     * space.
     */
    private static final java.util.Set<SubLevelContainer> OBSERVED =
        java.util.Collections.newSetFromMap(
            new java.util.WeakHashMap<>());
    
    private IPSableClientPlotChunks() {
    }
    
    /**
     * A client chunk finished loading — register it as its plot chunk if it is one.
     */
    public static void onChunkLoaded(final ClientLevel level, final LevelChunk chunk) {
        if (!SABLE) {
            return;
        }
        final ChunkPos pos = chunk.getPos();
        // Most chunks fail this test, so ordinary chunk loads leave here without touching any
        // sable API.
        if (!isPlotSpace(pos.x, pos.z)) {
            return;
        }
        // Every sable type is named inside Impl, which is only reached after both guards pass.
        Impl.onChunkLoaded(level, chunk);
    }
    
    /**
     * A client chunk was dropped — drop its plot chunk with it.
     */
    public static void onChunkDropped(final ClientLevel level, final ChunkPos pos) {
        if (!SABLE) {
            return;
        }
        if (!isPlotSpace(pos.x, pos.z)) {
            return;
        }
        Impl.onChunkDropped(level, pos);
    }
    
    private static final class Impl {
        /**
         * Load path: container, then bounds, then observer, then plot, then registration; a failed
         * lookup at any step just returns.
         */
        static void onChunkLoaded(final ClientLevel level, final LevelChunk chunk) {
            final dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
            if (container == null || !container.inBounds(chunk.getPos())) {
                return;
            }
            // watch for ships added later, so chunks that arrived before them get
            // registered
            observe(container, level);
            // A null plot means no ship owns this slot yet; the chunk stays in IP's map and
            // backfill registers it when the ship is added.
            final dev.ryanhcode.sable.sublevel.plot.LevelPlot plot =
                container.getPlot(chunk.getPos());
            if (plot == null) {
                return;
            }
            register(plot, chunk);
        }
        
        /**
         * Unlike the load path, this attaches no observer; it only undoes an existing
         * registration.
         */
        static void onChunkDropped(final ClientLevel level, final ChunkPos pos) {
            final dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(level);
            if (container == null || !container.inBounds(pos)) {
                return;
            }
            final dev.ryanhcode.sable.sublevel.plot.LevelPlot plot =
                container.getPlot(pos);
            if (plot == null) {
                return;
            }
            // Plot slots are indexed by plot-local coordinates, so the global position is
            // converted before the holder lookup.
            final net.minecraft.world.level.ChunkPos local = plot.toLocal(pos);
            final dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder =
                plot.getChunkHolder(local);
            // A chunk that was never registered has no holder, and its drop does nothing.
            if (holder != null) {
                remove(plot, local, holder);
            }
        }
        
        /**
         * Loading the same chunk object twice makes no change; a different object for the same
         * slot replaces the old holder.
         */
        private static void register(
            final dev.ryanhcode.sable.sublevel.plot.LevelPlot plot,
            final LevelChunk chunk
        ) {
            final ChunkPos pos = chunk.getPos();
            final ChunkPos local = plot.toLocal(pos);
            
            final dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder existing =
                plot.getChunkHolder(local);
            if (existing != null) {
                // is it THIS chunk?
                if (existing.getChunk() == chunk) {
                    return; // already registered
                }
                // A DIFFERENT object now holds this plot slot — replace it.
                if (replacedLogs < 5) {
                    replacedLogs++;
                    LOGGER.info(
                        "[IPSablePlotChunks] replacing the holder of plot chunk {} of ship {} (IP's map has a new chunk object for it)",
                        pos, plot.getSubLevel().getUniqueId()
                    );
                }
                // The old holder is fully removed first, so the slot, the loaded list and the
                // block entity actors hold nothing stale when the new holder goes in.
                remove(plot, local, existing);
            }
            
            final dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder =
                dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder.create(
                    chunk.getLevel(), pos, plot.getLightEngine(), chunk
                );
            // The holder wraps the exact LevelChunk instance from IP's map, which is what the
            // identity check above compares on a later register.
            plot.addChunkHolder(local, holder, false);
            
            // Only the first registration of the session is logged.
            if (!loggedFirst) {
                loggedFirst = true;
                LOGGER.info(
                    "[IPSablePlotChunks] registering client plot chunks with their ships (first: chunk {} of ship {} in {})",
                    pos, plot.getSubLevel().getUniqueId(), chunk.getLevel().dimension().location()
                );
            }
        }
        
        /**
         * Fully undo a plot chunk registration: drop the holder from the loaded list
         * and its slot, and drop the block entity actors of its chunk.
         */
        private static void remove(
            final dev.ryanhcode.sable.sublevel.plot.LevelPlot plot,
            final ChunkPos local,
            final dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder holder
        ) {
            // The accessor exposes the plot's loaded-holder list, its slot array and its block
            // entity actor map, which the plot's own API does not remove from here.
            final IPLevelPlotAccessor accessor = (IPLevelPlotAccessor) plot;
            accessor.ip_getLoadedChunkList().remove(holder);
            final dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder[] holders =
                accessor.ip_getChunkHolders();
            // The slot array is treated as a square grid whose side is the square root of its
            // length. For example, 256 slots give side 16, and local (3, 2) maps to index 2 * 16 +
            // 3 = 35.
            final int side = (int) Math.round(Math.sqrt(holders.length));
            final int index = local.z * side + local.x;
            // The slot is cleared only if it still holds this exact holder, so an out-of-range
            // index or a slot already holding another holder is left alone.
            if (index >= 0 && index < holders.length && holders[index] == holder) {
                holders[index] = null;
            }
            final net.minecraft.world.level.ChunkPos pos = holder.getPos();
            // Shifting by 4 is a floor division by 16, so block x = -1 maps to chunk -1 and block
            // x = 17 maps to chunk 1; every actor whose block lies in the holder's chunk is
            // dropped.
            accessor.ip_getBlockEntityActors().keySet().removeIf(p ->
                p.getX() >> 4 == pos.x && p.getZ() >> 4 == pos.z
            );
        }
        
        private static void observe(
            final dev.ryanhcode.sable.api.sublevel.SubLevelContainer container,
            final ClientLevel level
        ) {
            // Set.add returns false for a container already seen, so each container gets at most
            // one observer. The weak keys let a container that is no longer referenced fall out of
            // the set.
            if (!OBSERVED.add(container)) {
                return;
            }
            // The observer captures this level, so backfill scans the chunk map of the level the
            // container was first seen in.
            container.addObserver(new dev.ryanhcode.sable.api.sublevel.SubLevelObserver() {
                @Override
                public void onSubLevelAdded(
                    final dev.ryanhcode.sable.sublevel.SubLevel subLevel
                ) {
                    // Only client sub-levels are backfilled; other sub-level types are ignored.
                    if (subLevel instanceof final dev.ryanhcode.sable.sublevel.ClientSubLevel ship) {
                        backfill(level, ship);
                    }
                }
            });
        }
        
        /**
         * A ship arrived — register the plot chunks stored before it existed.
         */
        private static void backfill(
            final ClientLevel level,
            final dev.ryanhcode.sable.sublevel.ClientSubLevel ship
        ) {
            // Backfill needs IP's chunk map to find earlier chunks; with any other chunk source it
            // does nothing.
            if (!(level.getChunkSource() instanceof final ImmPtlClientChunkMap chunkMap)) {
                return;
            }
            final dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot plot =
                ship.getPlot();
            if (plot == null) {
                return;
            }
            // The cast through Object lets the ClientLevelPlot be used as a LevelPlot for its
            // range and for register.
            final ChunkPos min = ((dev.ryanhcode.sable.sublevel.plot.LevelPlot) (Object) plot).getChunkMin();
            final ChunkPos max = ((dev.ryanhcode.sable.sublevel.plot.LevelPlot) (Object) plot).getChunkMax();
            
            // Copy out every populated plot chunk in this ship's range under one
            // read lock, then register them outside it.
            final List<LevelChunk> found = chunkMap.readChunkMap(map -> {
                final List<LevelChunk> chunks = new ArrayList<>();
                // Both bounds are inclusive. For example, min (100010, 0) and max (100011, 1) give
                // four lookups.
                for (int x = min.x; x <= max.x; x++) {
                    for (int z = min.z; z <= max.z; z++) {
                        // Chunks are keyed by the packed long of their coordinates, and empty
                        // positions return null and are skipped.
                        final LevelChunk chunk = map.get(ChunkPos.asLong(x, z));
                        if (chunk != null) {
                            chunks.add(chunk);
                        }
                    }
                }
                return chunks;
            });
            // Registering happens after the read lock is released; a chunk already registered with
            // this plot returns at register's identity check.
            for (final LevelChunk chunk : found) {
                register((dev.ryanhcode.sable.sublevel.plot.LevelPlot) (Object) plot, chunk);
            }
            // The log line is written only when the ship actually picked up chunks.
            if (!found.isEmpty()) {
                LOGGER.info(
                    "[IPSablePlotChunks] ship {} in {} picked up {} plot chunks that arrived before it",
                    ship.getUniqueId(),
                    level.dimension().location(),
                    found.size()
                );
            }
        }
    }
    
    /**
     * Counts the replacement messages written so far; register stops logging them at five.
     */
    private static int replacedLogs;
    /**
     * Set once the first registration has been logged.
     */
    private static boolean loggedFirst;
}
