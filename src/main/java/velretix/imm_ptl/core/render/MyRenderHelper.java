package velretix.imm_ptl.core.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;

import org.jetbrains.annotations.Nullable;

/** Drawing helpers of the portal renderer. */
public class MyRenderHelper {
    /**
     * The shader of the global-portal fade (BLIT_SCREEN quad, sampler DiffuseSampler, uniform FadeAlpha). Only the
     * portal renderer reads it (through {@link IPGlobalPortalFade#endFade}, which blends nothing while it is null).
     */
    public static @Nullable ShaderInstance portalFadeShader = null;
    
    /**
     * Draws one triangle that covers the whole screen, with the blit shader (screen coordinates 0..1; the triangle
     * reaches 2 so that its inside covers the screen). The caller sets depth, color mask and stencil.
     */
    public static void renderScreenTriangle() {
        // The blit shader is applied before the vertices are built, so the draw uses it.
        ShaderInstance shader = Minecraft.getInstance().gameRenderer.blitShader;
        shader.apply();
        try {
            // The edge from (2,0) to (0,2) passes through (1,1), so the whole 0..1 square lies
            // inside this single triangle.
            BufferBuilder builder = RenderSystem.renderThreadTesselator().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.BLIT_SCREEN);
            builder.addVertex(0, 0, 0);
            builder.addVertex(2, 0, 0);
            builder.addVertex(0, 2, 0);
            BufferUploader.draw(builder.buildOrThrow());
        }
        finally {
            // Runs in finally, so the shader is unbound even when building or drawing throws.
            shader.clear();
        }
    }
}
