package velretix.imm_ptl.core.compat.mixin_create;

import dev.engine_room.flywheel.backend.gl.shader.GlProgram;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPFlywheelPortalClip;
import velretix.imm_ptl.core.compat.create_integration.IPFlywheelStraddleClip;

// Portal-view clip equation for all Flywheel instancing shaders.
@Mixin(
    value = GlProgram.class,
    remap = false
)
public class MixinFlywheelGlProgram_PortalClipPlane {
    
    /**
     * Tracks whether the last bind wrote a real plane, so "no clipping" is written only once.
     */
    @Unique
    private boolean ip_clipPlaneSet;
    
    /**
     * TAIL so the program is bound when glUniform4f writes to it.
     */
    @Inject(method = "bind", at = @At("TAIL"), require = 0, expect = 0)
    private void ip_setPortalClipPlane(CallbackInfo ci) {
        // Null means no portal clip is active for this bind.
        float[] plane = IPFlywheelPortalClip.activePlane();
        if (plane == null) {
            // Write "no clipping" once after a clipped bind, then leave the uniform alone
            if (!ip_clipPlaneSet) {
                return;
            }
            plane = IPFlywheelPortalClip.noClipping();
            ip_clipPlaneSet = false;
        }
        else {
            ip_clipPlaneSet = true;
        }
        
        // A negative location means the shader lacks the uniform; no write is made.
        int location = ((GlProgram) (Object) this)
            .getUniformLocation("iportal_ClippingEquation");
        if (location >= 0) {
            GL20.glUniform4f(
                location, plane[0], plane[1], plane[2], plane[3]
            );
        }
    }
    
    // Whether the ship clip uniform currently holds the reject default.
    @Unique
    private boolean ip_shipClipRejecting;
    
    /**
     * A second bind hook, independent of the portal clip plane above.
     */
    @Inject(method = "bind", at = @At("TAIL"), require = 0, expect = 0)
    private void ip_setShipClipDefault(CallbackInfo ci) {
        // The flag follows the pass: set after a far-half bind, cleared after the next normal
        // bind.
        boolean farHalf = IPFlywheelStraddleClip.isFarHalfPass();
        if (!farHalf && !ip_shipClipRejecting) {
            return; // plain rendering never writes a reject default
        }
        // Any other pass writes keep-all once, then returns early on later binds.
        ip_shipClipRejecting = farHalf;
        int location = ((GlProgram) (Object) this)
            .getUniformLocation("ipa_ShipClipEquation");
        if (location >= 0) {
            if (farHalf) {
                // straddle far half: reject by default
                GL20.glUniform4f(location, 0, 0, 0, -1);
            }
            else {
                // every other pass keeps everything
                GL20.glUniform4f(location, 0, 0, 0, 1);
            }
        }
    }
}
