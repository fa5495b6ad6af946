// Stand-in for Create Simulated's LaserPointerRenderer: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.lasers.laser_pointer;

import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserRenderer;
import org.joml.Vector4f;

public class LaserPointerRenderer<T extends LaserPointerBlockEntity> extends AbstractLaserRenderer<T> {
    private final Vector4f color;

    public LaserPointerRenderer(Vector4f color) {
        this.color = color;
    }

    @Override
    public Vector4f getColors(T blockEntity, float partialTick) {
        return new Vector4f(color);
    }
}
