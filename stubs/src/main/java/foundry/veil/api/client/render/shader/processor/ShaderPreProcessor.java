// Stand-in for Veil's ShaderPreProcessor: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.client.render.shader.processor;

@FunctionalInterface
public interface ShaderPreProcessor {
    void modify(Context context, io.github.ocelot.glslprocessor.api.node.GlslTree tree) throws java.io.IOException;

    /** The shader source being processed. */
    interface Context {
        net.minecraft.resources.ResourceLocation name();

        boolean isVertex();

        boolean isSourceFile();
    }
}
