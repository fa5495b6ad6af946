// Stand-in for Sodium's RenderRegion: the mod is not served by any registry here; only the members this mod calls.
// It holds no draw batches: nothing is drawn.
package net.caffeinemc.mods.sodium.client.render.chunk.region;

public class RenderRegion {
    public void clearAllCachedBatches() {
    }
}
