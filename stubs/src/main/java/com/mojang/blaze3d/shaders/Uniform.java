// Stand-in for Mojang's shader Uniform (blaze3d): the game is the host and is not rebuilt here; it holds the values
// set, and upload() marks them as sent (nothing reaches a GPU).
package com.mojang.blaze3d.shaders;

import java.util.Arrays;

public class Uniform {
    public static final int UT_FLOAT1 = 4;
    public static final int UT_FLOAT4 = 7;

    private final String name;
    private final int type;
    private final float[] values;
    private boolean dirty;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        this.values = new float[count];
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void set(float x) {
        values[0] = x;
        dirty = true;
    }

    public void set(float x, float y, float z) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        dirty = true;
    }

    public void set(org.joml.Matrix4f matrix) {
        matrix.get(values);
        dirty = true;
    }

    public void set(float x, float y, float z, float w) {
        values[0] = x;
        values[1] = y;
        values[2] = z;
        values[3] = w;
        dirty = true;
    }

    public void upload() {
        dirty = false;
    }

    /** The values held (a copy). */
    public float[] getFloatBuffer() {
        return Arrays.copyOf(values, values.length);
    }

    public boolean isDirty() {
        return dirty;
    }
}
