// Stand-in for Mojang's MeshData (blaze3d): the game is the host and is not rebuilt here; the vertices a
// BufferBuilder collected, with their format and mode.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class MeshData implements AutoCloseable {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final List<float[]> vertices;

    MeshData(VertexFormat format, VertexFormat.Mode mode, List<float[]> vertices) {
        this.format = format;
        this.mode = mode;
        this.vertices = List.copyOf(vertices);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public List<float[]> vertices() {
        return vertices;
    }

    /**
     * Empty here; the real one frees its native buffers.
     */
    @Override
    public void close() {
    }
}
