/*
 * Re-expresses the active front clipping plane in a Sable sub-level's rotated frame for one
 * chunked render call, then puts the original plane back. The HEAD hook rotates the plane normal,
 * uploads it to the shader's clipping uniform and keeps the original equation and uniform in two
 * per-instance fields. The TAIL hook reads those fields, re-uploads the original and clears them.
 * The two hooks must run as a pair around the same call, because those fields are the only link
 * between them.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import com.mojang.blaze3d.shaders.Uniform;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;

import org.joml.Matrix4f;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ducks.IEShader;
import velretix.imm_ptl.core.render.FrontClipping;

@Mixin(targets = "dev.ryanhcode.sable.sublevel.render.vanilla.VanillaChunkedSubLevelRenderData", remap = false)
public class MixinSableChunkedRenderData_ClipSpace {

    @Shadow
    private ClientSubLevel subLevel;

    @Unique
    private double[] ip_savedClipEquation;

    @Unique
    private Uniform ip_savedUniform;

    /**
     * require = 0 lets the game load without this hook if the target method is absent. Any early
     * return leaves both saved fields null, which tells the TAIL hook there is nothing to restore.
     */
    @Inject(method = "renderChunkedSubLevel", at = @At("HEAD"), require = 0)
    private void ip_rotateClipPlaneIntoSubLevelSpace(
        RenderType renderType,
        ShaderInstance shader,
        Matrix4f sectionPose,
        double camX,
        double camY,
        double camZ,
        CallbackInfo ci
    ) {
        // Cleared first so that a value left from an earlier call is never restored after this
        // one.
        ip_savedClipEquation = null;
        ip_savedUniform = null;
        try {
            if (!FrontClipping.isClippingEnabled) {
                return;
            }
            if (shader == null || this.subLevel == null) {
                return;
            }

            Uniform clipUniform = ((IEShader) shader).ip_getClippingEquationUniform();
            if (clipUniform == null) {
                return;
            }

            double[] clipEquation = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
            if (clipEquation == null || clipEquation.length < 4) {
                return;
            }

            // Only the normal (components 0 to 2) is turned, by the inverse of the sub-level's
            // render orientation; component 3 is kept as is. For an orientation of +90 degrees
            // about Y, a normal of (1, 0, 0) becomes (0, 0, 1) in the sub-level's frame.
            Quaterniondc orientation = this.subLevel.renderPose().orientation();
            Vector3d rotatedNormal = orientation.transformInverse(
                new Vector3d(clipEquation[0], clipEquation[1], clipEquation[2])
            );

            // Saved before the upload so the TAIL hook restores exactly the equation that was in
            // force.
            ip_savedClipEquation = clipEquation;
            ip_savedUniform = clipUniform;

            clipUniform.set(
                (float) rotatedNormal.x,
                (float) rotatedNormal.y,
                (float) rotatedNormal.z,
                (float) clipEquation[3]
            );
            clipUniform.upload();
        }
        //CHECKSTYLE.OFF: IllegalCatch
        catch (Throwable t) {
            // never break Sable's chunked render
            ip_savedClipEquation = null;
            ip_savedUniform = null;
        }
        //CHECKSTYLE.ON: IllegalCatch
    }

    @Inject(method = "renderChunkedSubLevel", at = @At("TAIL"), require = 0)
    private void ip_restoreClipPlane(
        RenderType renderType,
        ShaderInstance shader,
        Matrix4f sectionPose,
        double camX,
        double camY,
        double camZ,
        CallbackInfo ci
    ) {
        try {
            if (ip_savedUniform != null && ip_savedClipEquation != null) {
                ip_savedUniform.set(
                    (float) ip_savedClipEquation[0],
                    (float) ip_savedClipEquation[1],
                    (float) ip_savedClipEquation[2],
                    (float) ip_savedClipEquation[3]
                );
                ip_savedUniform.upload();
            }
        }
        //CHECKSTYLE.OFF: IllegalCatch
        catch (Throwable e) {
            // never break vanilla
        }
        //CHECKSTYLE.ON: IllegalCatch
        finally {
            ip_savedClipEquation = null;
            ip_savedUniform = null;
        }
    }
}
