// Stand-in for Flywheel's Uniforms: the mod is not served by any registry here; only the members this mod calls or names as mixin targets. Nothing is uploaded here.
package dev.engine_room.flywheel.backend.engine.uniform;

import dev.engine_room.flywheel.api.backend.RenderContext;

public final class Uniforms {
    private Uniforms() {
    }

    /** Uploads the frame's uniforms from the context; there is no GPU here. */
    public static void update(RenderContext context) {
        FrameUniforms.update(context);
    }
}
