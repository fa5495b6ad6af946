// Stand-in for Flywheel's FrameUniforms: the mod is not served by any registry here; only the members this mod calls or names as mixin targets. It keeps the last context's camera position; nothing is uploaded.
package dev.engine_room.flywheel.backend.engine.uniform;

import dev.engine_room.flywheel.api.backend.RenderContext;

import net.minecraft.world.phys.Vec3;

public final class FrameUniforms {
    private static Vec3 cameraPos = Vec3.ZERO;

    private FrameUniforms() {
    }

    public static void update(RenderContext context) {
        cameraPos = context.camera().getPosition();
    }
}
