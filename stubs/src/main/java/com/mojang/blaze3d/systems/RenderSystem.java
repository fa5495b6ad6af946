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

    /** The game asserts it runs on the render thread; the stand-in has one thread and passes. */
    public static void assertOnRenderThread() {
    }

    // Depth, blend, colour mask and viewport state: nothing is drawn; GlStateManager keeps the values set.
    public static void enableDepthTest() {
        GlStateManager.depthTest = true;
    }

    public static void disableDepthTest() {
        GlStateManager.depthTest = false;
    }

    public static void enableCull() {
        GlStateManager.cull = true;
    }

    public static void disableCull() {
        GlStateManager.cull = false;
    }

    public static void depthMask(boolean mask) {
        GlStateManager.depthMask = mask;
    }

    public static void enableBlend() {
        GlStateManager.blend = true;
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcRgb, GlStateManager.DestFactor dstRgb,
                                         GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
        GlStateManager.blendFunc = new Object[]{srcRgb, dstRgb, srcAlpha, dstAlpha};
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        GlStateManager.colorMask = new boolean[]{red, green, blue, alpha};
    }

    public static void viewport(int x, int y, int width, int height) {
        GlStateManager.viewport = new int[]{x, y, width, height};
    }

    public static void clear(int mask, boolean checkError) {
        GlStateManager._clear(mask, checkError);
    }

    public static Tesselator renderThreadTesselator() {
        return RENDER_THREAD_TESSELATOR;
    }

    private static final org.joml.Matrix4f MODEL_VIEW_MATRIX = new org.joml.Matrix4f();

    public static org.joml.Matrix4f getModelViewMatrix() {
        return MODEL_VIEW_MATRIX;
    }
}
