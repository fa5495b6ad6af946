// Stand-in for Sodium's default terrain render passes: the mod is not served by any registry here; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class DefaultTerrainRenderPasses {
    public static final TerrainRenderPass CUTOUT = new TerrainRenderPass();
}
