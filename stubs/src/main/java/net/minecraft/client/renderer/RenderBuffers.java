// Stand-in for Minecraft's RenderBuffers: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    private final SectionBufferBuilderPack fixedBufferPack = new SectionBufferBuilderPack();
    private final MultiBufferSource.BufferSource crumblingBufferSource = new MultiBufferSource.BufferSource();

    public SectionBufferBuilderPack fixedBufferPack() {
        return fixedBufferPack;
    }

    public MultiBufferSource.BufferSource crumblingBufferSource() {
        return crumblingBufferSource;
    }
}
