/*
 * Adds one nullable render-list field to every Sodium render region and exposes it through the
 * IESodiumRenderRegion getter and setter.
 */
package velretix.imm_ptl.core.compat.mixin.sodium;

import net.caffeinemc.mods.sodium.client.render.chunk.lists.ChunkRenderList;
import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

import velretix.imm_ptl.core.compat.sodium_compatibility.IESodiumRenderRegion;

/**
 * Keeps on each Sodium render region the render list it was last drawn with (see MixinSodiumDefaultChunkRenderer).
 */
@Mixin(value = RenderRegion.class, remap = false)
public class MixinSodiumRenderRegion implements IESodiumRenderRegion {
    /**
     * Starts out null on each region, so the getter returns null until the setter has run; passing
     * null clears it again.
     */
    @Unique
    @Nullable
    private ChunkRenderList ip_lastRenderedList;

    @Override
    public @Nullable ChunkRenderList ip_getLastRenderedList() {
        return ip_lastRenderedList;
    }

    @Override
    public void ip_setLastRenderedList(@Nullable ChunkRenderList list) {
        ip_lastRenderedList = list;
    }
}
