// Stand-in for Flywheel's VisualizationManagerImpl: the mod is not served by any registry here; only the members this mod calls or implements. A level's managers of effects and block-entity visuals; a level has one only where
// Flywheel draws it (see VisualizationManager.supportsVisualization), so never here.
package dev.engine_room.flywheel.impl.visualization;

import dev.engine_room.flywheel.api.visual.Effect;
import dev.engine_room.flywheel.api.visualization.VisualManager;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

public class VisualizationManagerImpl implements VisualizationManager {
    private final VisualManagerImpl<Effect, Object> effects = new VisualManagerImpl<>(new Object());
    private final VisualManagerImpl<BlockEntity, Object> blockEntities = new VisualManagerImpl<>(new Object());

    private VisualizationManagerImpl() {
    }

    @Nullable
    public static VisualizationManagerImpl get(@Nullable LevelAccessor level) {
        // Makes a new manager on every call, unlike Flywheel, which keeps one per level, so what
        // one call queues is lost to the next.
        return level != null && VisualizationManager.supportsVisualization(level) ? new VisualizationManagerImpl() : null;
    }

    private final dev.engine_room.flywheel.backend.engine.EngineImpl engine = new dev.engine_room.flywheel.backend.engine.EngineImpl();
    private final RenderDispatcherImpl renderDispatcher = new RenderDispatcherImpl();

    public dev.engine_room.flywheel.backend.engine.EngineImpl getEngineImpl() {
        return engine;
    }

    public VisualizationManager.RenderDispatcher renderDispatcher() {
        return renderDispatcher;
    }

    /** Flywheel's frame steps; nothing is drawn here. */
    private static final class RenderDispatcherImpl implements VisualizationManager.RenderDispatcher {
        @Override
        public void onStartLevelRender(dev.engine_room.flywheel.api.backend.RenderContext context) {
        }

        @Override
        public void afterEntities(dev.engine_room.flywheel.api.backend.RenderContext context) {
        }
    }

    public VisualManager<Effect> effects() {
        return effects;
    }

    public VisualManager<BlockEntity> blockEntities() {
        return blockEntities;
    }
}
