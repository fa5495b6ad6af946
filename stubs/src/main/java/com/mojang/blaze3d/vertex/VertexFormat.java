// Stand-in for Mojang's VertexFormat (blaze3d): the game is the host and is not rebuilt here; a named format, and the
// draw modes.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name, int floatsPerVertex) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Mode {
        LINES,
        DEBUG_LINES,
        TRIANGLES,
        QUADS
    }
}
