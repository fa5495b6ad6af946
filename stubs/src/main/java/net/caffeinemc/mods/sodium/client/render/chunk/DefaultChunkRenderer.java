// Stand-in for Sodium's chunk renderer (render is a mixin target named by string): the mod is not served by any registry here; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.chunk;

public class DefaultChunkRenderer {
}
