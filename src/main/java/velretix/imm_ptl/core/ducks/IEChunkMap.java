package velretix.imm_ptl.core.ducks;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

/** Duck interface for the server's chunk map. */
public interface IEChunkMap {
    /** The entity trackers by entity id. */
    Int2ObjectMap<ChunkMap.TrackedEntity> ip_getEntityTrackerMap();
}
