// Stand-in for Mojang's RenderTarget (blaze3d): the game is the host and is not rebuilt here; only the members this mod calls. A framebuffer's size and GL names; nothing is drawn.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    private static int nextGlName = 1;

    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;
    public int frameBufferId;
    protected int colorTextureId;

    protected RenderTarget() {
        // Names come from a counter, whereas the game asks OpenGL for them.
        frameBufferId = nextGlName++;
        colorTextureId = nextGlName++;
    }

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public int getColorTextureId() {
        return colorTextureId;
    }

    /** The depth texture's GL name; 0 while the target has no depth buffer. */
    protected int depthBufferId;

    public int getDepthTextureId() {
        return depthBufferId;
    }
}
