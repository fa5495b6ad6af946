// Stand-in for Mojang's BufferUploader (blaze3d): the game is the host and is not rebuilt here; nothing is drawn, the
// last mesh drawn is kept.
package com.mojang.blaze3d.vertex;

import org.jetbrains.annotations.Nullable;

public class BufferUploader {
    private static MeshData lastDrawn;

    /** Draws the mesh with the shader bound now; here it is only kept. */
    public static void draw(MeshData mesh) {
        lastDrawn = mesh;
        mesh.close();
    }

    /** Draws the mesh with the shader its format uses; here it is only kept. */
    public static void drawWithShader(MeshData mesh) {
        draw(mesh);
    }

    /** The last mesh drawn (stand-in's read-back of the value set). */
    public static @Nullable MeshData lastDrawn() {
        return lastDrawn;
    }
}
