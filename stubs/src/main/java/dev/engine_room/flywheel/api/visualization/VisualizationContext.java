// Stand-in for Flywheel's VisualizationContext: the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    InstancerProvider instancerProvider();

    /** The block the instances' positions are relative to. */
    Vec3i renderOrigin();

    /** A context whose instances move with a transform, placed at the origin. */
    VisualEmbedding createEmbedding(Vec3i renderOrigin);
}
