/*
 * Reports Flywheel EmbeddedEnvironment instances to IPFlywheelStraddleClip. The same onFlush call
 * is made once when an environment is constructed and again after each of its flushes. After every
 * setupDraw, the environment and the program being set up go to onSetupDraw. Registering at
 * construction means an environment is known even before its first flush.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.backend.engine.embed.EmbeddedEnvironment;
import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

// Embedded environments are registered on creation and on every flush, and get
// the straddle clip applied when they set up a draw.
@Mixin(value = EmbeddedEnvironment.class, remap = false)
public class MixinFlywheelEnvironment_StraddleClip {
    /**
     * RETURN of the constructor, so the instance is fully initialised before it is handed out.
     */
    @Inject(
        method = "<init>",
        at = @At("RETURN"),
        require = 0, expect = 0
    )
    private void ip_registerNewEnvironment(CallbackInfo ci) {
        // Casting through Object is how a mixin reaches the target instance as its real type.
        IPFlywheelStraddleClip.onFlush((EmbeddedEnvironment) (Object) this);
    }
    
    /**
     * TAIL of flush. The frameUniform argument is accepted only to match the signature and is not
     * forwarded.
     */
    @Inject(
        method = "flush",
        at = @At("TAIL"),
        require = 0, expect = 0
    )
    private void ip_registerEnvironment(
        long frameUniform, CallbackInfo ci
    ) {
        IPFlywheelStraddleClip.onFlush((EmbeddedEnvironment) (Object) this);
    }
    
    /**
     * TAIL so this runs after Flywheel's own setupDraw work for the draw has completed.
     */
    @Inject(
        method = "setupDraw",
        at = @At("TAIL"),
        require = 0, expect = 0
    )
    private void ip_setStraddleClip(
        GlProgram program, CallbackInfo ci
    ) {
        // Passes both the environment and the program, so the straddle clip can tell which
        // embedding the draw belongs to.
        IPFlywheelStraddleClip.onSetupDraw(
            (EmbeddedEnvironment) (Object) this, program
        );
    }
}
