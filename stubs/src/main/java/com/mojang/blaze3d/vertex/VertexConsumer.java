// Stand-in for Mojang's VertexConsumer (blaze3d): the game is the host and is not rebuilt here; only the members this
// mod calls.
package com.mojang.blaze3d.vertex;

/**
 * Unlike the game's interface, where the colour, UV and normal setters are abstract, every setter
 * here has a default, so an implementer need only take positions through addVertex(x, y, z).
 */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    // Vertex attributes: a consumer that draws nothing keeps none of them.
    default VertexConsumer setColor(int r, int g, int b, int a) {
        return this;
    }

    default VertexConsumer setUv(float u, float v) {
        return this;
    }

    default VertexConsumer setUv1(int u, int v) {
        return this;
    }

    default VertexConsumer setUv2(int u, int v) {
        return this;
    }

    default VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f p = pose.pose().transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer addVertex(org.joml.Matrix4f pose, float x, float y, float z) {
        org.joml.Vector3f p = pose.transformPosition(x, y, z, new org.joml.Vector3f());
        return addVertex(p.x, p.y, p.z);
    }

    /** Adds the quad's four vertices, placed by the pose, coloured, lit and textured as the quad says. */
    default void putBulkData(PoseStack.Pose pose, net.minecraft.client.renderer.block.model.BakedQuad quad,
                             float red, float green, float blue, float alpha, int packedLight, int packedOverlay) {
        int[] vertices = quad.getVertices();
        int stride = vertices.length / 4;
        net.minecraft.core.Vec3i normal = quad.getDirection().getNormal();
        for (int v = 0; v < 4; v++) {
            int at = v * stride;
            addVertex(pose, Float.intBitsToFloat(vertices[at]), Float.intBitsToFloat(vertices[at + 1]), Float.intBitsToFloat(vertices[at + 2]))
                .setColor(red, green, blue, alpha)
                .setUv(Float.intBitsToFloat(vertices[at + 4]), Float.intBitsToFloat(vertices[at + 5]))
                .setUv1(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF)
                .setUv2(packedLight & 0xFFFF, packedLight >> 16 & 0xFFFF)
                .setNormal(pose, normal.getX(), normal.getY(), normal.getZ());
        }
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255), (int) (g * 255), (int) (b * 255), (int) (a * 255));
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f n = pose.normal().transform(x, y, z, new org.joml.Vector3f());
        return setNormal(n.x, n.y, n.z);
    }
}
