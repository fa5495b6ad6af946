// Stand-in for Sodium's camera transform (a parameter type of DefaultChunkRenderer.render): the mod is not served by any registry here; only the members this mod calls.
package net.caffeinemc.mods.sodium.client.render.viewport;

public class CameraTransform {
}
