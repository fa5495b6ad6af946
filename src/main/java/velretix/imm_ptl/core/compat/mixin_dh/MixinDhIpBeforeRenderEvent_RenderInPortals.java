/*
 * Targets DH's nested BeforeRenderEvent class by name, since it is an inner type, and cancels its
 * beforeRender handler at the head. Outside portal rendering, or with IPDhPortalView disabled,
 * DH's handler runs unchanged.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiCancelableEventParam;
import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Skips DH's Immersive Portals before-render handler while a portal view is being rendered.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.wrapperInterfaces.modAccessor.AbstractImmersivePortalsAccessor$BeforeRenderEvent", remap = false)
public class MixinDhIpBeforeRenderEvent_RenderInPortals {
    @Inject(
        method = "beforeRender",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_renderLodsInPortalViews(DhApiCancelableEventParam<DhApiRenderParam> event, CallbackInfo ci) {
        // Both conditions must hold; the event parameter is not inspected, so the handler is
        // skipped for every event raised during a portal view.
        if (IPDhPortalView.ENABLED && PortalRendering.isRendering()) {
            ci.cancel();
        }
    }
}
