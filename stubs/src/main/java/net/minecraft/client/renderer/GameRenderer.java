// Stand-in for Minecraft's GameRenderer: the game is the host and is not rebuilt here; it holds the main camera and
// the blit shader; nothing is drawn.
package net.minecraft.client.renderer;

import java.util.List;

import com.mojang.blaze3d.shaders.Uniform;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    public final ShaderInstance blitShader = new ShaderInstance("blit_screen", List.of(new Uniform("ColorModulator", Uniform.UT_FLOAT4, 4)));

    public Camera getMainCamera() {
        return mainCamera;
    }
}
