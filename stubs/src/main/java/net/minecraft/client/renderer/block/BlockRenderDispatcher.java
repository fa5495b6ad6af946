// Stand-in for Minecraft's BlockRenderDispatcher: the game is the host and is not rebuilt here; nothing is drawn.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class BlockRenderDispatcher {
    /** No models are baked here: every state has the empty model. */
    public net.minecraft.client.resources.model.BakedModel getBlockModel(BlockState state) {
        return (s, side, random) -> java.util.List.of();
    }

    /** Draws the break-crack overlay of a block: nothing is drawn here. */
    public void renderBreakingTexture(BlockState state, BlockPos pos, BlockAndTintGetter level, PoseStack poseStack,
                                      VertexConsumer consumer, ModelData modelData) {
    }
}
