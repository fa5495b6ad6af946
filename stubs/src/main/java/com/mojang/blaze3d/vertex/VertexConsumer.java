// Stand-in for Mojang's VertexConsumer (blaze3d): the game is the host and is not rebuilt here; only the members this
// mod calls.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);
}
