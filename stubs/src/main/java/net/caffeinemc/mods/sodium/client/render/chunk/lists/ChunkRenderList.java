// Stand-in for Sodium's ChunkRenderList: the mod is not served by any registry here; a list of sections to draw in
// one region; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

import net.caffeinemc.mods.sodium.client.render.chunk.region.RenderRegion;

public class ChunkRenderList {
    private final RenderRegion region;

    public ChunkRenderList(RenderRegion region) {
        this.region = region;
    }

    public RenderRegion getRegion() {
        return region;
    }
}
