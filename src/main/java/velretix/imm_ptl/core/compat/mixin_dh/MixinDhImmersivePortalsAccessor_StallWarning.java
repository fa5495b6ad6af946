/*
 * Cancels DH's stall warning whenever the shared timestamp is not -1L, so the warning can only run
 * before the accessor records its first update.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.common.wrappers.modAccessor.AbstractImmersivePortalsAccessorCommon_neoforge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips DH's {@code logWarningIfMixinNotRunRecently} once the accessor's timestamp
 * has been updated at least once.
 */
@Mixin(value = AbstractImmersivePortalsAccessorCommon_neoforge.class, remap = false)
public class MixinDhImmersivePortalsAccessor_StallWarning {
    @Inject(
        method = "logWarningIfMixinNotRunRecently",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    private void ip_skipWarningAfterLongFrame(CallbackInfo ci) {
        // lastUpdatedMsTime is a static field on the DH accessor; -1L is the value it holds before
        // any update, after which every call is cancelled.
        if (AbstractImmersivePortalsAccessorCommon_neoforge.lastUpdatedMsTime != -1L) {
            ci.cancel();
        }
    }
}
