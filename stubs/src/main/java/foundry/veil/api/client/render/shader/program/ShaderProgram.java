// Stand-in for Veil's ShaderProgram: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.client.render.shader.program;

public interface ShaderProgram {
    boolean hasUniform(CharSequence name);

    /** The uniform, or one that ignores what is set when the program has none of that name. */
    Uniform getUniformSafe(CharSequence name);

    interface Uniform {
        void setVector(float x, float y, float z, float w);
    }
}
