// Stand-in for Flywheel's Models: the mod is not served by any registry here; only the members this mod calls or implements. One model per partial model, as Flywheel caches them.
package dev.engine_room.flywheel.lib.model;

import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

public final class Models {
    private static final RendererReloadCache<PartialModel, Model> PARTIAL = new RendererReloadCache<>(it -> new BakedModelBuilder(it.get()).build());

    private Models() {
    }

    public static Model partial(PartialModel partial) {
        return PARTIAL.get(partial);
    }
}
