/*
 * Wraps four DH rendering entry points, renderLods, renderDeferredLodsForShaders, renderFadeOpaque
 * and renderFadeTransparent, each with a beforeDh call at its head and an afterDh call at its
 * return, so every guarded pass is bracketed by a matching pair. With require = 0, a target method
 * that cannot be found is skipped without failing the whole mixin.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.core.api.internal.ClientApi;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalStencilGuard;

/**
 * Saves the portal stencil state before each of DH's LOD render passes
 * and restores it after the pass returns.
 */
@Mixin(value = ClientApi.class, remap = false)
public class MixinDhClientApi_PortalStencil {
    /**
     * A RETURN injection runs before each normal return of the method; if DH throws out of the
     * pass, afterDh is not reached for that call.
     */
    @Inject(method = "renderLods", at = @At("HEAD"), require = 0)
    private void ip_saveStencilBeforeLods(CallbackInfo ci) {
        IPDhPortalStencilGuard.beforeDh();
    }

    @Inject(method = "renderLods", at = @At("RETURN"), require = 0)
    private void ip_restoreStencilAfterLods(CallbackInfo ci) {
        IPDhPortalStencilGuard.afterDh();
    }

    @Inject(method = "renderDeferredLodsForShaders", at = @At("HEAD"), require = 0)
    private void ip_saveStencilBeforeDeferred(CallbackInfo ci) {
        IPDhPortalStencilGuard.beforeDh();
    }

    @Inject(method = "renderDeferredLodsForShaders", at = @At("RETURN"), require = 0)
    private void ip_restoreStencilAfterDeferred(CallbackInfo ci) {
        IPDhPortalStencilGuard.afterDh();
    }

    /**
     * The fade passes are bracketed one by one, so the guard is entered and left once per pass
     * rather than once around all of them.
     */
    @Inject(method = "renderFadeOpaque", at = @At("HEAD"), require = 0)
    private void ip_saveStencilBeforeFadeOpaque(CallbackInfo ci) {
        IPDhPortalStencilGuard.beforeDh();
    }

    @Inject(method = "renderFadeOpaque", at = @At("RETURN"), require = 0)
    private void ip_restoreStencilAfterFadeOpaque(CallbackInfo ci) {
        IPDhPortalStencilGuard.afterDh();
    }

    @Inject(method = "renderFadeTransparent", at = @At("HEAD"), require = 0)
    private void ip_saveStencilBeforeFadeTransparent(CallbackInfo ci) {
        IPDhPortalStencilGuard.beforeDh();
    }

    @Inject(method = "renderFadeTransparent", at = @At("RETURN"), require = 0)
    private void ip_restoreStencilAfterFadeTransparent(CallbackInfo ci) {
        IPDhPortalStencilGuard.afterDh();
    }
}
