// Stand-in for Flywheel's VisualizationManager: the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.LevelAccessor;

public interface VisualizationManager {
    /** Whether Flywheel draws this level's visuals: only with a GPU backend on, and there is none here. */
    static boolean supportsVisualization(LevelAccessor level) {
        return false;
    }

    /** Where a level render hands over to Flywheel. */
    interface RenderDispatcher {
        void onStartLevelRender(dev.engine_room.flywheel.api.backend.RenderContext context);

        void afterEntities(dev.engine_room.flywheel.api.backend.RenderContext context);
    }
}
