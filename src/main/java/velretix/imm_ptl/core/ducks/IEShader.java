package velretix.imm_ptl.core.ducks;

import com.mojang.blaze3d.shaders.Uniform;

import org.jetbrains.annotations.Nullable;

/** Duck interface for shader programs. */
public interface IEShader {
    /** The shader's clip-equation uniform, null when the shader has none (it was not transformed). */
    @Nullable
    Uniform ip_getClippingEquationUniform();
}
