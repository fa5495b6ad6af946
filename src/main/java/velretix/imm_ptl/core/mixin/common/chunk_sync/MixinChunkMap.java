/*
 * Exposes the chunk map's table of tracked entities, keyed by entity id, through IEChunkMap, so
 * code outside the class can reach each entity's tracker.
 */
package velretix.imm_ptl.core.mixin.common.chunk_sync;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.ducks.IEChunkMap;

@Mixin(ChunkMap.class)
public class MixinChunkMap implements IEChunkMap {
    @Shadow
    @Final
    private Int2ObjectMap<ChunkMap.TrackedEntity> entityMap;
    
    /**
     * Returns the live map itself, so changes made through it change the chunk map's tracking
     * state.
     */
    @Override
    public Int2ObjectMap<ChunkMap.TrackedEntity> ip_getEntityTrackerMap() {
        return entityMap;
    }
}
