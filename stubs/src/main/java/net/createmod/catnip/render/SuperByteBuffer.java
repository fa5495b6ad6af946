// Stand-in for Catnip's SuperByteBuffer: the mod is not served by any registry here; only the members this mod calls. Named by a mixin handler; nothing is drawn.
package net.createmod.catnip.render;

public interface SuperByteBuffer {
    SuperByteBuffer translate(float x, float y, float z);

    SuperByteBuffer rotate(org.joml.Quaternionf rotation);

    SuperByteBuffer light(int light);

    void renderInto(com.mojang.blaze3d.vertex.PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer);

    /** Moves to the block's centre, to turn about it. */
    default SuperByteBuffer center() {
        return translate(0.5f, 0.5f, 0.5f);
    }

    default SuperByteBuffer uncenter() {
        return translate(-0.5f, -0.5f, -0.5f);
    }
}
