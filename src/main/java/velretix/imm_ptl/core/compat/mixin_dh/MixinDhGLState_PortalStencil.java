package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.common.render.openGl.glObject.GLState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalStencilGuard;

/**
 * While the stencil guard is active, the GL state DH saves carries the portal stencil
 * settings instead of the ones read at save time.
 */
@Mixin(value = GLState.class, remap = false)
public class MixinDhGLState_PortalStencil {
    @Shadow
    public boolean stencil;
    @Shadow
    public int stencilFunc;
    @Shadow
    public int stencilRef;
    @Shadow
    public int stencilMask;

    /**
     * TAIL runs after saveState has read the live values, so the portal stencil values written
     * here replace the ones just read.
     */
    @Inject(method = "saveState", at = @At("TAIL"), require = 0)
    private void ip_keepPortalStencil(CallbackInfo ci) {
        // Without an active guard, the saved state is left exactly as DH read it.
        if (IPDhPortalStencilGuard.active()) {
            this.stencil = IPDhPortalStencilGuard.stencilTest();
            this.stencilFunc = IPDhPortalStencilGuard.func();
            this.stencilRef = IPDhPortalStencilGuard.ref();
            this.stencilMask = IPDhPortalStencilGuard.valueMask();
        }
    }
}
