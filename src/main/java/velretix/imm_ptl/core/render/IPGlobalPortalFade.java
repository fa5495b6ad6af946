package velretix.imm_ptl.core.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.platform_specific.IPConfig;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.global_portals.GlobalTrackedPortal;
import velretix.imm_ptl.core.render.context_management.PortalRendering;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.render.renderer.PortalRenderer;

/**
 * Fades a global portal out towards the end of its view range. The main framebuffer is snapshotted into a backdrop
 * texture before the portal is drawn; afterwards the backdrop is blended back over the portal's stenciled area with an
 * alpha that grows as the portal's visibility drops.
 */
public final class IPGlobalPortalFade {
    
    private static TextureTarget backdrop = null;
    
    private IPGlobalPortalFade() {
    }
    
    private static boolean applies(Portal portal) {
        return portal instanceof GlobalTrackedPortal
            && PortalRendering.getPortalLayer() == 0
            && !RenderStates.isLaggy
            && !IPGlobal.reducedPortalRendering;
    }
    
    /**
     * The distance at which the portal is fully faded out. For faded portals it is extended to the dimension stack
     * view distance when Distant Horizons is loaded.
     */
    public static double viewRange(Portal portal) {
        double range = PortalRenderer.getRenderRange();
        if (!applies(portal)) {
            return range;
        }
        int chunks = IPConfig.getConfig().dimensionStackViewDistance;
        // The range is only ever extended, never shrunk, and only when the configured distance is
        // positive.
        if (chunks > 0 && IPDhPortalView.ENABLED && IPDhPortalView.isDhLoaded()) {
            range = Math.max(range, chunks * 16.0);
        }
        return range;
    }
    
    public static float visibility(Portal portal) {
        if (!applies(portal)) {
            return 1.0f;
        }
        double range = viewRange(portal);
        // The fade band is a quarter of the range but never under 16 blocks. Example: range 256
        // gives band 64, so visibility is 1 up to distance 192 and 0 from 256 on.
        double band = Math.max(16.0, range * 0.25);
        double distance = portal.getDistanceToNearestPointInPortal(TransformationManager.getIsometricAdjustedCameraPos());
        // Distances past the range clamp to 0 and distances inside range minus band clamp to 1.
        return (float) Mth.clamp((range - distance) / band, 0.0, 1.0);
    }
    
    /**
     * Snapshot the main framebuffer color into the backdrop. No-op (returns false) when there is no fade.
     */
    public static boolean beginFade(float visibility) {
        // Full visibility needs no backdrop, so no blit is done and callers get false.
        if (visibility >= 1.0f) {
            return false;
        }
        
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        // The backdrop is created lazily and resized whenever the main target's size changes, so
        // the blit below always copies pixels one to one.
        if (backdrop == null) {
            backdrop = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        }
        else if (backdrop.width != main.width || backdrop.height != main.height) {
            backdrop.resize(main.width, main.height, Minecraft.ON_OSX);
        }
        
        // The current bindings are read back so that whatever was bound before this blit is
        // restored exactly, not reset to the main target.
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        
        // A scissor test would clip the full-framebuffer blit; disable it for the blit and restore it afterwards.
        boolean scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        if (scissor) {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
        }
        
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.frameBufferId);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, backdrop.frameBufferId);
        GL30.glBlitFramebuffer(0, 0, main.width, main.height, 0, 0, main.width, main.height, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_NEAREST);
        
        // Restore the previous framebuffer bindings.
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
        
        if (scissor) {
            GL11.glEnable(GL11.GL_SCISSOR_TEST);
        }
        return true;
    }
    
    /**
     * Blend the backdrop back over the portal's stenciled area with alpha {@code 1 - visibility}.
     */
    public static void endFade(float visibility, int portalStencilValue) {
        ShaderInstance shader = MyRenderHelper.portalFadeShader;
        // Without a snapshot or a loaded shader nothing is blended and the portal stays fully
        // drawn.
        if (backdrop == null || shader == null) {
            return;
        }
        
        RenderTarget main = Minecraft.getInstance().getMainRenderTarget();
        
        GL11.glEnable(GL11.GL_STENCIL_TEST);
        // Only pixels whose stencil equals the portal's value are touched, and the stencil buffer
        // itself is kept unchanged.
        GL11.glStencilFunc(GL11.GL_EQUAL, portalStencilValue, 255);
        GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
        
        // depth is neither tested nor written; only the stencil limits the blend
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.viewport(0, 0, main.width, main.height);
        
        RenderSystem.enableBlend();
        // Color is blended by the shader's alpha, while the destination alpha is kept as it is
        // (source factor zero, destination factor one).
        RenderSystem.blendFuncSeparate(
            GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
            GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE
        );
        // Write only the color channels, leaving the framebuffer's alpha channel untouched.
        RenderSystem.colorMask(true, true, true, false);
        
        shader.setSampler("DiffuseSampler", backdrop.getColorTextureId());
        // Example: visibility 0.25 blends the backdrop at alpha 0.75, so the portal shows at a
        // quarter strength.
        shader.safeGetUniform("FadeAlpha").set(1.0f - visibility);
        shader.apply();
        
        // The unit quad uses screen-blit coordinates, covering the whole viewport set above.
        BufferBuilder bufferBuilder = RenderSystem.renderThreadTesselator().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.BLIT_SCREEN);
        bufferBuilder.addVertex(0.0f, 0.0f, 0.0f);
        bufferBuilder.addVertex(1.0f, 0.0f, 0.0f);
        bufferBuilder.addVertex(1.0f, 1.0f, 0.0f);
        bufferBuilder.addVertex(0.0f, 1.0f, 0.0f);
        BufferUploader.draw(bufferBuilder.buildOrThrow());
        shader.clear();
        
        // Color mask, blend func and depth state are reset to defaults, not to their values before
        // the call.
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
    }
}
