/*
 * Counterpart to the embedded-environment hook. After GlobalEnvironment.setupDraw, the program is
 * passed to IPFlywheelStraddleClip.onGlobalSetupDraw, which receives no environment instance.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.backend.engine.embed.GlobalEnvironment;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

// Draws in the global environment clear the straddle clip.
@Mixin(value = GlobalEnvironment.class, remap = false)
public class MixinFlywheelGlobalEnvironment_StraddleClip {
    
    /**
     * TAIL, so this runs once Flywheel's own setup for the draw has returned.
     */
    @Inject(method = "setupDraw", at = @At("TAIL"), require = 0, expect = 0)
    private void ip_clearStraddleClip(
        GlProgram program, CallbackInfo ci
    ) {
        // Only the program is forwarded, because draws in the global environment have no embedding
        // to identify.
        IPFlywheelStraddleClip.onGlobalSetupDraw(program);
    }
}
