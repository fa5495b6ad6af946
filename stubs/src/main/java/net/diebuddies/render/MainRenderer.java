// Stand-in for Physics Mod's MainRenderer: the mod is not served by any registry here; only the members this mod
// calls. Nothing is drawn.
package net.diebuddies.render;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

public class MainRenderer {
    public void renderAll(ClientLevel level, RenderType renderType, double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection) {
    }

    public void renderLiquid(ClientLevel level, RenderType renderType, double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection) {
    }

    public void renderCloth(ClientLevel level, RenderType renderType, double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection) {
    }
}
