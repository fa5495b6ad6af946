// Stand-in for Mojang's RenderSystem (blaze3d): the game is the host and is not rebuilt here; only the members this
// mod calls. Nothing is drawn: clears go to GlStateManager, the tesselator collects vertices.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.Tesselator;

public final class RenderSystem {
    private static final Tesselator RENDER_THREAD_TESSELATOR = new Tesselator();

    private RenderSystem() {
    }

    /** The game asserts it runs on the render thread (or during init); the stand-in has one thread and passes. */
    public static void assertOnRenderThreadOrInit() {
    }

    public static void clear(int mask, boolean checkError) {
        GlStateManager._clear(mask, checkError);
    }

    public static Tesselator renderThreadTesselator() {
        return RENDER_THREAD_TESSELATOR;
    }
}
