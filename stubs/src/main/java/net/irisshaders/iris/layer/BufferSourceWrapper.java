// Stand-in for Iris's BufferSourceWrapper: the mod is not served by any registry here; hands each buffer request on
// with the render type wrapped.
package net.irisshaders.iris.layer;

import java.util.function.Function;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

public class BufferSourceWrapper implements MultiBufferSource {
    private final MultiBufferSource bufferSource;
    private final Function<RenderType, RenderType> typeChanger;

    public BufferSourceWrapper(MultiBufferSource bufferSource, Function<RenderType, RenderType> typeChanger) {
        this.bufferSource = bufferSource;
        this.typeChanger = typeChanger;
    }

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return bufferSource.getBuffer(typeChanger.apply(renderType));
    }
}
