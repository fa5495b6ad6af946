/*
 * Runs the ship render watchdog at the end of a Sable sub-level container tick, passing it the
 * container itself.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPShipRenderWatchdog;

@Mixin(value = SubLevelContainer.class, remap = false)
public class MixinSableContainerTick_RenderWatchdog {
    @Inject(method = "tick", at = @At("TAIL"), require = 0)
    private void ip_tickRenderWatchdog(CallbackInfo ci) {
        try {
            // Any throwable is swallowed here, so a watchdog failure never propagates out of the
            // container's tick.
            IPShipRenderWatchdog.tick(this);
        }
        //CHECKSTYLE.OFF: IllegalCatch
        catch (Throwable ignored) {
            // must never break the container tick
        }
        //CHECKSTYLE.ON: IllegalCatch
    }
}
