// Stand-in for Mojang's BufferBuilder (blaze3d): the game is the host and is not rebuilt here; it really collects the
// vertices added, and builds them into MeshData.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<float[]> vertices = new ArrayList<>();
    private boolean building = true;

    public BufferBuilder(VertexFormat.Mode mode, VertexFormat format) {
        this.mode = mode;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (!building) {
            throw new IllegalStateException("Not building!");
        }
        // Keeps the position only; the real builder stores every element its format names.
        vertices.add(new float[]{x, y, z});
        return this;
    }

    /** The built mesh, or null when no vertex was added. */
    public @Nullable MeshData build() {
        building = false;
        return vertices.isEmpty() ? null : new MeshData(format, mode, vertices);
    }

    public MeshData buildOrThrow() {
        MeshData mesh = build();
        if (mesh == null) {
            throw new IllegalStateException("BufferBuilder was empty");
        }
        return mesh;
    }
}
