// Stand-in for Flywheel's EmbeddedEnvironment (the draw state of one visual embedding): the mod is not served by any registry here; only the members this mod calls or names as mixin targets.
package dev.engine_room.flywheel.backend.engine.embed;

import dev.engine_room.flywheel.backend.engine.EngineImpl;

import net.minecraft.core.Vec3i;

public class EmbeddedEnvironment {
    private final EngineImpl engine;
    private final EmbeddedEnvironment parent;
    private final Vec3i renderOrigin;
    /** This embedding's slot in the indirect backend's matrix buffer. */
    public int matrixIndex;
    private boolean deleted;

    public EmbeddedEnvironment(EngineImpl engine, EmbeddedEnvironment parent, Vec3i renderOrigin) {
        this.engine = engine;
        this.parent = parent;
        this.renderOrigin = renderOrigin;
    }

    public Vec3i renderOrigin() {
        return renderOrigin;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void delete() {
        deleted = true;
    }
}
