package velretix.imm_ptl.core.compat.mixin_create;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelPortalClip;

/**
 * Patches the shader source handed to Flywheel's compiler to add portal clipping.
 * If the injection point is missing, nothing breaks; clipping is just skipped.
 */
@Mixin(targets = "dev.engine_room.flywheel.backend.compile.core.Compilation", remap = false)
public class MixinFlywheelCompilation_PortalClipSource {
    
    /**
     * Index 1 is the CharSequence source argument of safeShaderSource.
     */
    @ModifyArg(
        method = "compile",
        at = @At(
            value = "INVOKE",
            target = "Ldev/engine_room/flywheel/backend/gl/GlCompat;safeShaderSource(ILjava/lang/CharSequence;)V"
        ),
        index = 1,
        require = 0, expect = 0
    )
    private CharSequence ip_addPortalClipping(CharSequence src) {
        // Runs on every source passed through this call in compile.
        return IPFlywheelPortalClip.patchVertexSource(src);
    }
}
