package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_physics.IPFusedPhysicsStep;

/**
 * Hands sable's {@link ServerSubLevelContainer#tick()} to {@link IPFusedPhysicsStep}
 * and cancels the stock tick when it reports that it has taken over.
 */
@Mixin(value = ServerSubLevelContainer.class, remap = false)
public class MixinSableServerContainer_FusedTick {
    /**
     * No require = 0 here, unlike the other Sable hooks, so a missing tick method fails loading.
     * When onContainerTick returns false, the stock tick runs as usual.
     */
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void ip_fuseContainerTick(CallbackInfo ci) {
        if (IPFusedPhysicsStep.onContainerTick((ServerSubLevelContainer) (Object) this)) {
            ci.cancel();
        }
    }
}
