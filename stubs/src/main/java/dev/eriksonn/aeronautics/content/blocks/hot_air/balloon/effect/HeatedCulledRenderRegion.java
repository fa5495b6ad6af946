// Stand-in for Create Aeronautics' HeatedCulledRenderRegion (the heat shimmer of a balloon): the mod is not served by any registry here; only the members this mod calls. Nothing is drawn here.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.effect;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public class HeatedCulledRenderRegion {
    private final Vec3 origin;

    public HeatedCulledRenderRegion(Vec3 origin) {
        this.origin = origin;
    }

    public Vec3 getOrigin() {
        return origin;
    }

    public void render(Matrix4f pose, Matrix4f projection) {
    }
}
