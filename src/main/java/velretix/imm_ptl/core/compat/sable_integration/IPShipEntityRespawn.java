/*
 * Makes clients rebuild the entities that sit on a ship's plot after the ship's full sync.
 * onFullSync hands the sub-level, typed as a plain Object, to Impl, which casts it and finds the
 * level's sub-level container. For each entity whose chunk is in plot space and belongs to that
 * same plot, Impl calls ip_onDimensionRemove on the entity's tracker entry. The shared static
 * broken flag is set on the first throw and makes every later call return at once.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;

import velretix.imm_ptl.core.ducks.IEChunkMap;
import velretix.imm_ptl.core.ducks.IETrackedEntity;

/**
 * After a full sync of a ship, respawns every tracked entity inside its plot for the
 * clients, so they get fresh visuals. Disables itself after the first error.
 */
public class IPShipEntityRespawn {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Static and never reset, so one failure disables respawning in every level.
     */
    private static boolean broken = false;
    
    /**
     * Takes Object so callers need no sable type; an argument that is not a ServerSubLevel throws
     * in the cast and disables the class.
     */
    public static void onFullSync(ServerLevel level, Object subLevel) {
        if (broken) {
            return;
        }
        try {
            Impl.run(level, subLevel);
        }
        catch (Throwable throwable) {
            broken = true;
            LOGGER.warn("[IPShipEntityRespawn] disabled by error: {}", throwable.toString());
        }
    }
    
    // only Impl references sable classes
    private static class Impl {
        static void run(ServerLevel level, Object subLevelObj) {
            ServerSubLevel subLevel = (ServerSubLevel) subLevelObj;
            ServerLevelPlot plot = subLevel.getPlot();
            ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
            // A missing container or plot ends the call quietly without counting as an error.
            if (container == null || plot == null) {
                return;
            }
            
            // Tracker entries keyed by entity id, reached through the IEChunkMap interface on the
            // chunk map.
            Int2ObjectMap<ChunkMap.TrackedEntity> entityMap =
                ((IEChunkMap) level.getChunkSource().chunkMap).ip_getEntityTrackerMap();
            
            int count = 0;
            for (Entity entity : level.getAllEntities()) {
                ChunkPos chunkPos = entity.chunkPosition();
                // The plot-space coordinate test runs first, before the container lookup.
                if (!IPSableCompatHelper.isPlotSpaceChunk(chunkPos)) {
                    continue;
                }
                // match by the plot that owns the chunk
                if (container.getPlot(chunkPos) != plot) {
                    continue;
                }
                // Entities with no tracker entry, or whose entry is not an IETrackedEntity, are
                // skipped.
                if (!(entityMap.get(entity.getId()) instanceof IETrackedEntity te)) {
                    continue;
                }
                // This tracker call is the only action taken per entity; the count feeds only the
                // debug log.
                te.ip_onDimensionRemove();
                count++;
            }
            if (count > 0) {
                LOGGER.debug(
                    "[IPShipEntityRespawn] respawning {} ship entities for fresh visuals (plot {}, {})",
                    count, plot.plotPos.x, plot.plotPos.z
                );
            }
        }
    }
}
