// Stand-in for Create's PipeAttachmentModel: the mod is not served by any registry here; only the members this mod
// names as mixin targets. The model of a pipe with its rims and connections; nothing is drawn here.
package com.simibubi.create.content.fluids;

import java.util.List;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

public class PipeAttachmentModel extends BakedModelWrapper<BakedModel> {
    public PipeAttachmentModel(BakedModel template) {
        super(template);
    }

    /** Create gathers each side's rim attachment into the model data here. */
    protected ModelData.Builder gatherModelData(ModelData.Builder builder, BlockAndTintGetter world, BlockPos pos, BlockState state, ModelData blockEntityData) {
        return builder;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource rand, ModelData data, RenderType renderType) {
        // Returns only the wrapped model's quads; Create adds each side's attachment quads as
        // well.
        return super.getQuads(state, side, rand, data, renderType);
    }
}
