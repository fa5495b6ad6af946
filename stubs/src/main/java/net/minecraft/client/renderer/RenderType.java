// Stand-in for Minecraft's RenderType: the game is the host and is not rebuilt here; the named layers this mod calls,
// one instance each; nothing is drawn.
package net.minecraft.client.renderer;

public class RenderType extends RenderStateShard {
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");

    private static final RenderType LINES = new RenderType("lines", com.mojang.blaze3d.vertex.VertexFormat.Mode.LINES);

    private com.mojang.blaze3d.vertex.VertexFormat.Mode mode = com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS;

    protected RenderType(String name) {
        super(name);
    }

    protected RenderType(String name, com.mojang.blaze3d.vertex.VertexFormat.Mode mode) {
        super(name);
        this.mode = mode;
    }

    public static RenderType lines() {
        return LINES;
    }

    public com.mojang.blaze3d.vertex.VertexFormat.Mode mode() {
        return mode;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    private static final RenderType SOLID = new RenderType("solid");

    public static RenderType solid() {
        return SOLID;
    }

    /** The break-crack layer of a crack texture, one per texture. */
    public static RenderType crumbling(net.minecraft.resources.ResourceLocation texture) {
        // A new instance on every call; the game memoizes one per texture.
        return new RenderType("crumbling_" + texture);
    }
}
