/*
 * Runs on every DH ConfigEntry read, before the stored value is touched.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.dh_integration.IPDhGenGuard;

/**
 * Makes the DH config entries selected by {@link IPDhGenGuard#shouldForceDisable} read as false.
 */
@Mixin(targets = "com.seibel.distanthorizons.core.config.types.ConfigEntry", remap = false)
public class MixinDhConfigEntry_IgnoreGenWithC2ME {
    @Inject(
        method = "get",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_ignoreDhGenerationWithC2ME(CallbackInfoReturnable<Object> cir) {
        // The entry itself is passed so the guard can pick which entries to force off; for all
        // others get returns its normal value.
        if (IPDhGenGuard.shouldForceDisable(this)) {
            // Cancels with a boxed Boolean false.
            cir.setReturnValue(false);
        }
    }
}
