// Stand-in for Veil's VeilRenderSystem: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.client.render;

public class VeilRenderSystem {
    private static foundry.veil.api.client.render.shader.program.ShaderProgram shader;

    /** The Veil shader program bound now, or null. */
    public static foundry.veil.api.client.render.shader.program.ShaderProgram getShader() {
        // Always null in this stub, as nothing sets the field; Veil gives the program bound now.
        return shader;
    }
}
