/*
 * Lets IPFusedPhysicsStep take over Sable's pipeline physics tick for a container before it runs.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_physics.IPFusedPhysicsStep;

@Mixin(value = SubLevelPhysicsSystem.class, remap = false)
public class MixinSablePhysicsSystem_FusedStep {
    @Inject(method = "tickPipelinePhysics", at = @At("HEAD"), cancellable = true)
    private void ip_collectPipelinePhysics(ServerSubLevelContainer container, CallbackInfo ci) {
        // When collect returns true, Sable's own tickPipelinePhysics body is cancelled for this
        // call; otherwise it runs unchanged.
        if (IPFusedPhysicsStep.collect((SubLevelPhysicsSystem) (Object) this, container)) {
            ci.cancel();
        }
    }
}
