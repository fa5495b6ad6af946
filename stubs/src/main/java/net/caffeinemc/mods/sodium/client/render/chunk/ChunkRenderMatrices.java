// Stand-in for Sodium's chunk render matrices (a parameter type of DefaultChunkRenderer.render): the mod is not served by any registry here; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class ChunkRenderMatrices {
}
