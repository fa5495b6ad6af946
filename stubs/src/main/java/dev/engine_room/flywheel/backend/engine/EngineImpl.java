// Stand-in for Flywheel's EngineImpl (the backend engine of a level): the mod is not served by any registry here; only the members this mod calls or names as mixin targets.
package dev.engine_room.flywheel.backend.engine;

import net.minecraft.core.Vec3i;

public class EngineImpl {
    private Vec3i renderOrigin = Vec3i.ZERO;

    /** The block instance positions are drawn relative to. */
    public Vec3i renderOrigin() {
        // Always zero in this stub, unlike Flywheel's.
        return renderOrigin;
    }
}
