// Stand-in for Flywheel's Effect (something drawn in a level that is neither a block entity nor an entity): the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.visual;

import dev.engine_room.flywheel.api.visualization.VisualizationContext;

import net.minecraft.world.level.LevelAccessor;

public interface Effect {
    LevelAccessor level();

    EffectVisual<?> visualize(VisualizationContext context, float partialTick);
}
