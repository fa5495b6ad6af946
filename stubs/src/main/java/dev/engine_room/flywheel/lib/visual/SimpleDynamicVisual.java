// Stand-in for Flywheel's SimpleDynamicVisual: the mod is not served by any registry here; only the members this mod calls or implements.
package dev.engine_room.flywheel.lib.visual;

import dev.engine_room.flywheel.api.visual.DynamicVisual;

public interface SimpleDynamicVisual extends DynamicVisual {
    void beginFrame(DynamicVisual.Context context);
}
