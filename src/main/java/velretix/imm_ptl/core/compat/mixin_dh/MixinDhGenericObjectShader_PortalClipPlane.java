/*
 * Injects after DH's generic object shader finishes binding and pushes the portal clip plane,
 * computed from the current render parameters, into the program's clip-equation uniform.
 */
package velretix.imm_ptl.core.compat.mixin_dh;

import com.seibel.distanthorizons.api.methods.events.sharedParameterObjects.DhApiRenderParam;
import com.seibel.distanthorizons.common.render.openGl.generic.GlGenericObjectShaderProgram;
import com.seibel.distanthorizons.common.render.openGl.glObject.shader.GlShaderProgram;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalClip;

/**
 * Sets the portal clip plane uniform each time DH's generic object shader is bound.
 */
@Mixin(value = GlGenericObjectShaderProgram.class, remap = false)
public class MixinDhGenericObjectShader_PortalClipPlane {
    // Cached uniform location, unresolved until first looked up
    @Unique
    private int ip_clipUniformLocation = IPDhPortalClip.UNRESOLVED;

    /**
     * Runs on every bind, so the plane follows each render pass rather than being set once.
     */
    @Inject(method = "bind(Lcom/seibel/distanthorizons/api/methods/events/sharedParameterObjects/DhApiRenderParam;)V", at = @At("TAIL"), require = 0)
    private void ip_setPortalClipPlane(DhApiRenderParam renderParam, CallbackInfo ci) {
        // setPlaneUniform gets the program id and the cached location and returns the location to
        // keep; storing the result lets a resolved location be reused by later binds instead of
        // looking the name up again.
        ip_clipUniformLocation = IPDhPortalClip.setPlaneUniform(
            ((GlShaderProgram) (Object) this).id,
            ip_clipUniformLocation, "iportal_ClipSpaceClippingEquation", IPDhPortalClip.clipSpacePlane(renderParam)
        );
    }
}
