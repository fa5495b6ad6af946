// Stand-in for Flywheel's BakedModelBuilder (turns a block model into a Flywheel model): the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.lib.model.baked;

import dev.engine_room.flywheel.api.model.Model;

import net.minecraft.client.resources.model.BakedModel;

public final class BakedModelBuilder {
    private final BakedModel bakedModel;

    public BakedModelBuilder(BakedModel bakedModel) {
        this.bakedModel = bakedModel;
    }

    /** Flywheel's meshes are for the GPU; here the model only stands for the baked model it was built from. */
    public Model build() {
        return new Model() {
            @Override
            public String toString() {
                return "Model[" + bakedModel + "]";
            }
        };
    }
}
