package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.core.render.DhApiRenderProxy;
import com.seibel.distanthorizons.core.util.RenderUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalNearClip;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * While a portal view is being rendered, the near-clip distance DH reports to shaders
 * is derived from the distance covered by the portal view, capped at DH's own near-clip distance.
 */
@Mixin(value = DhApiRenderProxy.class, remap = false)
public class MixinDhApiRenderProxy_NearClipGap {
    /**
     * require = 0 makes this injection optional, so a DH build without this method still loads.
     */
    @Inject(
        method = "getNearClipPlaneDistanceInBlocks",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_portalViewLodNearClipForShaders(float partialTicks, CallbackInfoReturnable<Float> cir) {
        // Outside a portal view DH's own method runs unchanged.
        if (!PortalRendering.isRendering()) {
            return;
        }
        // For example, 12 blocks covered gives 8.
        double covered = IPDhPortalNearClip.coveredDistance() / 1.5;
        // Clamped to between 0 and DH's own near-clip distance. With DH at 16, a result of 8 stays
        // 8 and a negative result becomes 0.
        cir.setReturnValue((float) Math.max(0.0, Math.min(RenderUtil.getNearClipPlaneInBlocks(), covered)));
    }
}
