package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.api.backend.RenderContext;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelFarHalf;
import velretix.imm_ptl.core.render.FrontClipping;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

// Enables portal clipping around Flywheel's entity-pass draws while rendering a portal view.
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl$RenderDispatcherImpl", remap = false)
public class MixinFlywheelRenderDispatcher_PortalClipState {
    
    /**
     * Per dispatcher so RETURN disables only clipping this HEAD enabled, not clipping another
     * caller owns.
     */
    @Unique
    private boolean ip_enabledClippingHere;
    
    // The clipping plane is set up with the context's model-view matrix.
    @Inject(method = "afterEntities", at = @At("HEAD"), require = 0, expect = 0)
    private void ip_enablePortalClipping(RenderContext ctx, CallbackInfo ci) {
        // Reset first so a stale true from an earlier frame never disables clipping.
        ip_enabledClippingHere = false;
        // Only clip inside a portal view, when clipping is not already on and
        // the far-half pass is not drawing.
        if (
            PortalRendering.isRendering()
                && !FrontClipping.isClippingEnabled
                && !IPFlywheelFarHalf.isDrawing()
        ) {
            // The matrix is copied because setupInnerClipping gets its own Matrix4f.
            FrontClipping.setupInnerClipping(PortalRendering.getActiveClippingPlane(), new Matrix4f(ctx.modelView()), 0.0);
            // Read back instead of set true, since setup may leave clipping off.
            ip_enabledClippingHere = FrontClipping.isClippingEnabled;
        }
    }
    
    // Disable clipping only if it was enabled above.
    @Inject(method = "afterEntities", at = @At("RETURN"), require = 0, expect = 0)
    private void ip_restoreClippingState(RenderContext ctx, CallbackInfo ci) {
        // Left alone when clipping was already on at HEAD, so the outer owner keeps it.
        if (ip_enabledClippingHere) {
            ip_enabledClippingHere = false;
            FrontClipping.disableClipping();
        }
    }
}
