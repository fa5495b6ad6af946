// Stand-in for Voxy's colour and depth texture data (a parameter type of MipGen.putTextures): the mod is not served by any registry here; only the members this mod calls.
package me.cortex.voxy.client.core.model;

public class ColourDepthTextureData {
}
