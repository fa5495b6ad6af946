// Stand-in for Catnip's SuperBufferFactory: the mod is not served by any registry here; only the members this mod
// calls. Its buffers hold the transform and light set on them; nothing is drawn.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class SuperBufferFactory {
    private static final SuperBufferFactory INSTANCE = new SuperBufferFactory();

    public static SuperBufferFactory getInstance() {
        return INSTANCE;
    }

    public SuperByteBuffer createForBlock(BakedModel model, BlockState state) {
        // The model and state are ignored and the buffer holds no vertices here, unlike catnip,
        // which builds it from the model's quads.
        return new Buffer();
    }

    private static final class Buffer implements SuperByteBuffer {
        private final Matrix4f transforms = new Matrix4f();
        private int light;

        @Override
        public SuperByteBuffer translate(float x, float y, float z) {
            transforms.translate(x, y, z);
            return this;
        }

        @Override
        public SuperByteBuffer rotate(Quaternionf rotation) {
            transforms.rotate(rotation);
            return this;
        }

        @Override
        public SuperByteBuffer light(int light) {
            this.light = light;
            return this;
        }

        /** Draws nothing, and clears the transform and light for the next use, as catnip does. */
        @Override
        public void renderInto(PoseStack poseStack, VertexConsumer consumer) {
            transforms.identity();
            light = 0;
        }
    }
}
