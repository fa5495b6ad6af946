// Stand-in for Mojang's SheetedDecalTextureGenerator (the break-crack vertex consumer): the game is the host and is not
// rebuilt here; it passes vertices on to the consumer it wraps.
package com.mojang.blaze3d.vertex;

public class SheetedDecalTextureGenerator implements VertexConsumer {
    private final VertexConsumer delegate;

    /**
     * Pose and scale are ignored here; the real one derives crack UVs from them.
     */
    public SheetedDecalTextureGenerator(VertexConsumer delegate, PoseStack.Pose pose, float textureScale) {
        this.delegate = delegate;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        delegate.addVertex(x, y, z);
        return this;
    }
}
