// Stand-in for Minecraft's MultiBufferSource: the game is the host and is not rebuilt here; only the members this mod
// calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** One buffer per render type, collecting vertices until its batch is ended (drawn). */
    class BufferSource implements MultiBufferSource {
        private final java.util.Map<RenderType, com.mojang.blaze3d.vertex.BufferBuilder> building = new java.util.HashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            // Always the POSITION format here; the game uses the render type's format.
            return building.computeIfAbsent(renderType, type -> com.mojang.blaze3d.vertex.Tesselator.getInstance()
                .begin(type.mode(), com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION));
        }

        public void endBatch(RenderType renderType) {
            com.mojang.blaze3d.vertex.BufferBuilder builder = building.remove(renderType);
            com.mojang.blaze3d.vertex.MeshData mesh = builder == null ? null : builder.build();
            if (mesh != null) {
                com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
            }
        }
    }
}
