// Stand-in for Minecraft's ShaderInstance: the game is the host and is not rebuilt here; a named program with its
// uniforms and samplers (in the game read from the shader's JSON; here given to the constructor). apply() only marks
// the uniforms as uploaded; clear() does nothing.
package net.minecraft.client.renderer;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;

import org.jetbrains.annotations.Nullable;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniformMap = new LinkedHashMap<>();
    private final Map<String, Object> samplerMap = new HashMap<>();

    public ShaderInstance(String name, Collection<Uniform> uniforms) {
        this.name = name;
        for (Uniform uniform : uniforms) {
            uniformMap.put(uniform.getName(), uniform);
        }
    }

    public String getName() {
        return name;
    }

    /** The uniform, or (as the game's dummy uniform) one that belongs to no program when the shader has none. */
    public Uniform safeGetUniform(String name) {
        Uniform uniform = getUniform(name);
        // A new uniform on every call; the game returns one shared dummy.
        return uniform != null ? uniform : new Uniform(name, Uniform.UT_FLOAT4, 4);
    }

    public @Nullable Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    public void setSampler(String name, Object textureId) {
        samplerMap.put(name, textureId);
    }

    /** Binds the program and uploads its uniforms. */
    public void apply() {
        for (Uniform uniform : uniformMap.values()) {
            uniform.upload();
        }
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
