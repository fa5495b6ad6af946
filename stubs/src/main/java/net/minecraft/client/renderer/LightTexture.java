// Stand-in for Minecraft's LightTexture: the game is the host and is not rebuilt here; named by a mixin handler only.
package net.minecraft.client.renderer;

public class LightTexture {
}
