/*
 * After DH fills the terrain shader's uniforms, this injection steps the stored frame counter back
 * one slot and overwrites the frame uniform with -1, only while a portal view renders with
 * IPDhPortalView enabled.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.terrain.GlDhTerrainShaderProgram_neoforge;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * In portal views, steps the terrain shader's frame index back by one and sets the
 * frame uniform to -1.
 */
@Mixin(value = GlDhTerrainShaderProgram_neoforge.class, remap = false)
public class MixinDhTerrainShader_FrameIndexInPortals {
    @Shadow
    private int frameIndexMod8;
    @Shadow
    public int uFrameMod8;

    /**
     * TAIL placement means DH's own value for the frame uniform is written first and then
     * replaced.
     */
    @Inject(method = "fillUniformData", at = @At("TAIL"), require = 0)
    private void ip_noTemporalPatternInPortalViews(DhApiRenderParam renderParameters, CallbackInfo ci) {
        if (IPDhPortalView.ENABLED
                && PortalRendering.isRendering()
                && this.frameIndexMod8 >= 0
        ) {
            // Adding 7 modulo 8 is a step back that wraps: 0 becomes 7 and 3 becomes 2; the
            // non-negative check keeps the result within 0 to 7, since Java's % keeps the sign of
            // a negative operand.
            this.frameIndexMod8 = (this.frameIndexMod8 + 7) % 8;
            ((GlShaderProgram) (Object) this).setUniform(this.uFrameMod8, -1);
        }
    }
}
