/*
 * Stops the sky from being drawn while a portal view whose top render info has doRenderSky off is
 * rendered, unless a shader pack is active through the Iris interface. The renderSky body and its
 * call site in renderLevel are both wrapped, so the sky is skipped whether renderSky is reached
 * from renderLevel or from another caller. When the sky does draw, IPPortalPassDepthClear's
 * rendering-sky flag is set for exactly the length of the original call. Other hooks can read that
 * flag to tell clears made during the sky from other clears.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

import velretix.imm_ptl.core.compat.iris_compatibility.IrisInterface;
import velretix.imm_ptl.core.render.IPPortalPassDepthClear;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

@Mixin(value = LevelRenderer.class, priority = 2000)
public class MixinLevelRenderer_SkipPortalSky {
    
    /**
     * Return early if rendering a portal view that does not render sky.
     */
    @WrapMethod(method = "renderSky")
    private void ip_skipSkyInPortalView(Matrix4f frustumMatrix, Matrix4f projectionMatrix, float partialTick,
        Camera camera, boolean isFoggy, Runnable skyFogSetup, Operation<Void> original
    ) {
        if (ip_isSkylessPortalView()) {
            return;
        }
        
        // The finally resets the flag even if the sky draw throws, so the flag cannot stay true
        // after the sky is done.
        IPPortalPassDepthClear.setRenderingSky(true);
        try {
            original.call(frustumMatrix, projectionMatrix, partialTick, camera, isFoggy, skyFogSetup);
        } finally {
            IPPortalPassDepthClear.setRenderingSky(false);
        }
    }
    
    // also skip the sky call itself inside renderLevel
    @WrapOperation(
        method = "renderLevel",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/LevelRenderer;renderSky(Lorg/joml/Matrix4f;Lorg/joml/Matrix4f;FLnet/minecraft/client/Camera;ZLjava/lang/Runnable;)V"
        )
    )
    private void ip_skipSkyCallInPortalView(
        LevelRenderer instance, Matrix4f frustumMatrix, Matrix4f projectionMatrix,
        float partialTick, Camera camera, boolean isFoggy, Runnable skyFogSetup, Operation<Void> original
    ) {
        // Returning here means the renderSky wrapper above is never entered for this call, so the
        // flag is not touched.
        if (ip_isSkylessPortalView()) {
            return;
        }
        
        original.call(instance, frustumMatrix, projectionMatrix, partialTick, camera, isFoggy, skyFogSetup);
    }
    
    /**
     * The result is true only when all three checks hold. For example, if
     * WorldRenderInfo.isRendering() is false, the result is false and the sky draws normally. With
     * a shader pack active, the sky also draws even in a skyless portal view.
     */
    private static boolean ip_isSkylessPortalView() {
        return WorldRenderInfo.isRendering() &&
            !WorldRenderInfo.getTopRenderInfo().doRenderSky && 
            !IrisInterface.invoker.isShaders();
    }
}
