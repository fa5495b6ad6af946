/*
 * Runs at the start of RenderSystem.clear. When IPPortalPassDepthClear.shouldReplace accepts the
 * mask, the depth part is cleared through the stencil-limited clearDepthWithinStencil, any other
 * bits go to the plain GlStateManager clear, and the original call is cancelled. If shouldReplace
 * rejects the mask, the normal clear runs untouched.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.render.IPPortalPassDepthClear;

@Mixin(value = RenderSystem.class, remap = false)
public class MixinRenderSystem_PortalPassDepthClear {
    @Inject(method = "clear(IZ)V", at = @At("HEAD"), cancellable = true)
    private static void ip_limitDepthClearToPortal(int mask, boolean getError, CallbackInfo ci) {
        if (!IPPortalPassDepthClear.shouldReplace(mask)) {
            return;
        }
        
        RenderSystem.assertOnRenderThreadOrInit();
        IPPortalPassDepthClear.clearDepthWithinStencil();
        
        // Preserve color/stencil clears.
        int remainingMask = mask & ~GL11.GL_DEPTH_BUFFER_BIT;
        // For example, a mask of GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT leaves only the color
        // bit for _clear. A depth-only mask leaves 0, and no further GL clear is issued.
        if (remainingMask != 0) {
            GlStateManager._clear(remainingMask, getError);
        }
        ci.cancel();
    }
}
