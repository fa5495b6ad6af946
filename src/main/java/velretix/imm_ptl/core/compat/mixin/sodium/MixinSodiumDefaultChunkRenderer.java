/*
 * Hooks the point in Sodium's chunk render pass where the region is fetched from a
 * ChunkRenderList, and has each RenderRegion remember the list it was last drawn with. When a
 * region is reached through a different list than last time, its cached batches are dropped before
 * drawing goes on.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.DefaultChunkRenderer;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import velretix.imm_ptl.core.compat.sodium_compatibility.IESodiumRenderRegion;

@Mixin(value = DefaultChunkRenderer.class, remap = false)
public class MixinSodiumDefaultChunkRenderer {
    
    // clear the region's cached batches whenever it is rendered with a different render list
    @Redirect(
        method = "render",
        at = @At(
            value = "INVOKE",
            target = "Lnet/caffeinemc/mods/sodium/client/render/chunk/lists/ChunkRenderList;getRegion()Lnet/caffeinemc/mods/sodium/client/render/chunk/region/RenderRegion;"
        )
    )
    private RenderRegion ip_invalidateBatchesOnListChange(ChunkRenderList renderList) {
        RenderRegion region = renderList.getRegion();
        
        // The cast assumes RenderRegion implements IESodiumRenderRegion; otherwise it throws
        // ClassCastException.
        IESodiumRenderRegion ieRegion = (IESodiumRenderRegion) region;
        // This is a reference comparison, so a distinct list object counts as a change even if it
        // holds the same sections.
        if (ieRegion.ip_getLastRenderedList() != renderList) {
            region.clearAllCachedBatches();
            // The list is recorded after clearing, so later renders with the same list keep their
            // batches.
            ieRegion.ip_setLastRenderedList(renderList);
        }
        
        return region;
    }
}
