// Stand-in for Mojang's Tesselator (blaze3d): the game is the host and is not rebuilt here; it hands out a
// BufferBuilder for each batch.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        // A new builder on each call; the real one wraps a shared byte buffer.
        return new BufferBuilder(mode, format);
    }
}
