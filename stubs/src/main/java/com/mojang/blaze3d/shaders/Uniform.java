// Stand-in for Mojang's shader Uniform (blaze3d): the game is the host and is not rebuilt here; a set marks it dirty,
// and upload() marks it as sent (the values are not kept; nothing reaches a GPU).
package com.mojang.blaze3d.shaders;

public class Uniform {
    public static final int UT_FLOAT1 = 4;
    public static final int UT_FLOAT4 = 7;

    private final String name;
    private final int type;
    private boolean dirty;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void set(float x) {
        dirty = true;
    }

    public void set(float x, float y, float z) {
        dirty = true;
    }

    public void set(org.joml.Matrix4f matrix) {
        dirty = true;
    }

    public void set(float x, float y, float z, float w) {
        dirty = true;
    }

    /** As the game's: only an int uniform has int values to set; a float uniform has no int buffer and throws. */
    public void set(int x, int y, int z, int w) {
        if (type >= UT_FLOAT1) {
            throw new NullPointerException("Uniform " + name + " holds floats, not ints");
        }
        dirty = true;
    }

    public void upload() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }
}
