/*
 * Hooks DH's static shader file loader at return, so every source string DH reads goes through the
 * portal clipping patcher.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalClip;

/**
 * Passes every shader source DH loads through {@link IPDhPortalClip#patchShaderSource}
 * to add portal clipping.
 */
@Mixin(value = GlShader.class, remap = false)
public class MixinDhGlShader_PortalClipSource {
    @Inject(
        method = "loadFile",
        at = @At("RETURN"),
        cancellable = true,
        require = 0
    )
    private static void ip_addPortalClipping(
        String path, boolean absoluteFilePath, CallbackInfoReturnable<String> cir
    ) {
        // The original loaded source, passed with its path so the patcher can decide per file.
        String source = cir.getReturnValue();
        String patched = IPDhPortalClip.patchShaderSource(path, source);
        // The reference comparison treats the same String object as unpatched; a null or unchanged
        // result leaves DH's return value as it was.
        if (patched != null && patched != source) {
            cir.setReturnValue(patched);
        }
    }
}
