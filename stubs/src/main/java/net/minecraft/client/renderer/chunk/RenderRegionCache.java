// Stand-in for Minecraft's RenderRegionCache: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
