// Stand-in for Flywheel's PartialModel (a model loaded by location, not tied to a block state): the mod is not served by any registry here; only the members this mod calls or implements. Its baked model is set when models
// are baked; none are baked here, so it stays null.
package dev.engine_room.flywheel.lib.model.baked;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

public final class PartialModel {
    private final ResourceLocation modelLocation;
    BakedModel bakedModel;

    private PartialModel(ResourceLocation modelLocation) {
        this.modelLocation = modelLocation;
    }

    public static PartialModel of(ResourceLocation modelLocation) {
        return new PartialModel(modelLocation);
    }

    public ResourceLocation modelLocation() {
        return modelLocation;
    }

    public BakedModel get() {
        return bakedModel;
    }
}
