// Stand-in for Sodium's GL command list (a parameter type of DefaultChunkRenderer.render): the mod is not served by any registry here; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.gl.device;

public interface CommandList {
}
