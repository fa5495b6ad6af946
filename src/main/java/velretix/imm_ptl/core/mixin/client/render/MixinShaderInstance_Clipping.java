/*
 * Lets a shader look up its clip-equation uniform and, at the start of each apply, load the active
 * front-clipping plane into that uniform while switching GL_CLIP_PLANE0 to match. The uniform and
 * the GL plane state change together on each bind. A shader without the uniform is left alone.
 */
package velretix.imm_ptl.core.mixin.client.render;

import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ducks.IEShader;
import velretix.imm_ptl.core.render.FrontClipping;

/**
 * Gives a shader its clip-equation uniform and, when the shader is bound, sets it from {@link FrontClipping} (the
 * equation {0, 0, 0, 1}, which keeps everything, while clipping is off) and switches GL_CLIP_PLANE0 to match.
 */
@Mixin(ShaderInstance.class)
public abstract class MixinShaderInstance_Clipping implements IEShader {
    @Shadow
    public abstract @Nullable Uniform getUniform(String name);
    
    @Override
    public @Nullable Uniform ip_getClippingEquationUniform() {
        return getUniform(FrontClipping.CLIPPING_EQUATION_UNIFORM);
    }
    
    /**
     * Runs at HEAD, so the equation is in the uniform before the rest of apply runs.
     */
    @Inject(method = "apply", at = @At("HEAD"))
    private void ip_setClippingEquation(CallbackInfo ci) {
        Uniform uniform = ip_getClippingEquationUniform();
        // Returning here also skips the GL toggle, so a shader without the uniform leaves
        // GL_CLIP_PLANE0 in whatever state the last shader with the uniform set.
        if (uniform == null) {
            return;
        }
        double[] equation = FrontClipping.getActiveClipPlaneEquationBeforeModelView();
        if (equation == null) {
            uniform.set(0.0f, 0.0f, 0.0f, 1.0f);
            GL11.glDisable(GL11.GL_CLIP_PLANE0);
        }
        else {
            // Each double is narrowed to float for the uniform, which keeps only about seven
            // significant digits.
            uniform.set((float) equation[0], (float) equation[1], (float) equation[2], (float) equation[3]);
            GL11.glEnable(GL11.GL_CLIP_PLANE0);
        }
    }
}
