// Stand-in for Mojang's DefaultVertexFormat (blaze3d): the game is the host and is not rebuilt here; only the formats
// this mod names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /** Position only, in screen coordinates 0..1 (the blit shader's format). */
    public static final VertexFormat BLIT_SCREEN = new VertexFormat("BLIT_SCREEN", 3);
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 3);
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", 5);
}
