/*
 * Hooks the tilt camera controller of another mod so that, during portal world rendering, its
 * forMainCamera call is cut short for the game's main camera. The camera's rotation is reset to
 * that of the saved original camera, and the call returns null instead of running.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.render.context_management.WorldRenderInfo;

@Mixin(targets = "com.playsi.aero_cam_sync.client.tilt.CameraController", remap = false)
public class MixinAcsCameraController_PortalPass {
    /**
     * require = 0 lets the game start without this injection when the target class or method is
     * absent.
     */
    @Inject(method = "forMainCamera", at = @At("HEAD"), cancellable = true, require = 0)
    private static void ip_notMainInPortalPass(Camera camera, CallbackInfoReturnable<Object> cir) {
        // Outside portal world rendering the controller runs unchanged.
        if (!WorldRenderInfo.isRendering()) return;

        Camera mainCamera = RenderStates.originalCamera;
        // Acts only when a saved original camera exists and the given camera is the game's current
        // main camera but a different object from the saved one.
        if (mainCamera == null || camera == mainCamera || camera != Minecraft.getInstance().gameRenderer.getMainCamera()) {
            return;
        }

        // re-apply main camera rotation
        camera.rotation().set(mainCamera.rotation());
        cir.setReturnValue(null);
    }
}
