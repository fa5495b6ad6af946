// Stand-in for Sodium's terrain render pass: the mod is not served by any registry here; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain;

public class TerrainRenderPass {
}
