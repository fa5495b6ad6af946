// Stand-in for Sable's VanillaSubLevelRenderDispatcher: the mod is not served by any registry here; only the members this mod calls. Nothing is drawn here.
package dev.ryanhcode.sable.sublevel.render.dispatcher;

import java.util.List;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VanillaSubLevelRenderDispatcher extends SubLevelRenderDispatcher {
    public void renderSectionLayer(List<ClientSubLevel> subLevels, RenderType renderType, ShaderInstance shader,
                                   double camX, double camY, double camZ, Matrix4f modelView, Matrix4f projection, float partialTick) {
    }

    public void renderBlockEntities(Iterable<ClientSubLevel> subLevels, BlockEntityRenderer renderer,
                                    double camX, double camY, double camZ, float partialTick) {
    }
}
