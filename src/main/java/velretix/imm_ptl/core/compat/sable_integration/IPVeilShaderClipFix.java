package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.blaze3d.shaders.Program;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

import velretix.imm_ptl.core.render.ShaderCodeTransformation;

/**
 * Re-applies IP's shader clipping transform to shader sources recompiled by Veil.
 */
public class IPVeilShaderClipFix {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set after the first transform that changes a source, so the debug line appears once per JVM;
     * not synchronized, so a race may log it twice.
     */
    private static boolean logged = false;

    /**
     * Transforms one shader source; the stage is taken from the file extension ({@code .vsh} is
     * vertex, anything else fragment).
     *
     * @return the transformed source, or {@code source} unchanged on null input, when the
     * transform changes nothing, or when it fails.
     */
    public static String apply(
        String shaderName,
        ResourceLocation shaderLocation,
        String source
    ) {
        if (source == null || shaderName == null || shaderLocation == null) {
            return source;
        }
        try {
            // The path suffix is the only stage signal; a geometry or compute source not ending in
            // ".vsh" is transformed as fragment.
            Program.Type type = shaderLocation.getPath().endsWith(".vsh") ? Program.Type.VERTEX
                : Program.Type.FRAGMENT;
            String transformed = ShaderCodeTransformation.transform(type, shaderName, source);
            if (transformed == null || transformed.equals(source)) {
                // Nothing to do for this source.
                return source;
            }
            if (!logged) {
                logged = true;
                LOGGER.debug("[IPVeilShaderClipFix] re-applied IP's clipping transform to veil-recompiled vanilla shaders (first: {}) - portal front clipping restored on the vanilla renderer path", shaderName);
            }
            return transformed;
        } catch (Throwable t) {
            LOGGER.debug("[IPVeilShaderClipFix] transform failed for {}: {}", shaderName, t.toString());
            return source;
        }
    }
}
