/*
 * Hooks the start of LevelRenderer.renderSectionLayer and, while a portal is being rendered,
 * passes the renderer, its client level, the camera position and both matrices to the Sable portal
 * cull helper. It acts only for the solid layer, which vanilla draws first among the section
 * layers, so culling happens before the section layers are drawn.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPSablePortalCull;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * During portal rendering, culls Sable sub-levels for the portal-side world before the solid
 * section layer is rendered.
 */
@Mixin(LevelRenderer.class)
public class MixinLevelRenderer_SablePortalCull {

    /**
     * The renderer's current client level; it can be null before a level is set, which the hook
     * checks first.
     */
    @Shadow
    private ClientLevel level;

    @Inject(method = "renderSectionLayer", at = @At("HEAD"), require = 0)
    private void ip_cullSableSubLevelsForPortalPass(
        RenderType renderType,
        double cameraX, double cameraY, double cameraZ,
        Matrix4f modelView, Matrix4f projection,
        CallbackInfo ci
    ) {
        if (level == null) {
            return;
        }
        if (!PortalRendering.isRendering()) {
            return;
        }
        // Comparing by reference works because RenderType.solid() returns one shared instance.
        if (renderType != RenderType.solid()) {
            return;
        }
        IPSablePortalCull.cullForPortalSideWorld(
            (LevelRenderer) (Object) this, level,
            cameraX, cameraY, cameraZ, modelView, projection);
    }
}
