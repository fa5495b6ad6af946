// Stand-in for Mojang's NativeImage (blaze3d): the game is the host and is not rebuilt here; only the members this mod
// calls. The pixels (ABGR, one int each) are kept in a plain array rather than native memory.
package com.mojang.blaze3d.platform;

import java.util.function.IntUnaryOperator;

public final class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getPixelRGBA(int x, int y) {
        // Unlike the game, there is no bounds check: a wide x reads the next row.
        return pixels[x + y * width];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[x + y * width] = abgr;
    }

    public void applyToAllPixels(IntUnaryOperator function) {
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = function.applyAsInt(pixels[i]);
        }
    }

    @Override
    public void close() {
    }
}
