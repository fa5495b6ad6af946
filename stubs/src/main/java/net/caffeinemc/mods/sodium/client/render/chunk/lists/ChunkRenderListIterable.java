// Stand-in for Sodium's chunk render lists (a parameter type of DefaultChunkRenderer.render): the mod is not served by any registry here; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk.lists;

public interface ChunkRenderListIterable {
}
