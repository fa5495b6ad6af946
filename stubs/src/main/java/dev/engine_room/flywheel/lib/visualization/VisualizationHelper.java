// Stand-in for Flywheel's VisualizationHelper: the mod is not served by any registry here; only the members this mod calls. Flywheel draws nothing here; the entities queued for a
// visual update are held until Flywheel's frame takes them.
package dev.engine_room.flywheel.lib.visualization;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;

public final class VisualizationHelper {
    private static final List<Entity> QUEUED = new ArrayList<>();

    private VisualizationHelper() {
    }

    private static final List<net.minecraft.world.level.block.entity.BlockEntity> QUEUED_BLOCK_ENTITIES = new ArrayList<>();

    public static void queueUpdate(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        QUEUED_BLOCK_ENTITIES.add(blockEntity);
    }

    public static void queueUpdate(Entity entity) {
        QUEUED.add(entity);
    }
}
