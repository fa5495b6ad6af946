// Stand-in for Mojang's TextureTarget (blaze3d): the game is the host and is not rebuilt here; only the members this mod calls.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        // useDepth is ignored, so the depth id stays 0; the game makes a depth texture.
        resize(width, height, clearError);
    }
}
