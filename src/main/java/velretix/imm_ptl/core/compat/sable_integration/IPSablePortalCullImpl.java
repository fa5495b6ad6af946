/*
 * Runs sable's vanilla-path sub-level render steps for one portal-side world. cull returns false
 * at once when the world has no sub-level container or no sub-levels. Otherwise it rebuilds any
 * render data bound to a SectionRenderDispatcher other than the given renderer's, builds a vanilla
 * Frustum from the supplied matrices and camera position, and then runs sable's pre-render,
 * culling and per-sub-level section compile in that order. The rebuild briefly points Minecraft's
 * levelRenderer field at the given renderer and restores it in a finally block. The boolean result
 * only controls whether IPSablePortalCull writes its one-time log.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher;

import foundry.veil.api.client.render.VeilRenderBridge;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.culling.Frustum;

import org.joml.Matrix4f;
import org.slf4j.Logger;

import velretix.imm_ptl.core.compat.mixin_sable.IPMinecraftLevelRendererAccessor;
import velretix.imm_ptl.core.compat.mixin_sable.IPVanillaChunkedSubLevelRenderDataAccessor;

/**
 * Drives sable's vanilla sub-level culling for a portal-side world (see
 * {@link IPSablePortalCull}). All sable/veil references live here so they are only
 * loaded when sable is present.
 */
public class IPSablePortalCullImpl {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Returns true whenever the three sable steps ran, even if culling left nothing visible.
     */
    static boolean cull(
        LevelRenderer levelRenderer,
        ClientLevel world,
        double camX, double camY, double camZ,
        Matrix4f modelViewMatrix,
        Matrix4f projectionMatrix
    ) {
        final ClientSubLevelContainer container = SubLevelContainer.getContainer(world);
        if (container == null) {
            return false;
        }
        final List<ClientSubLevel> subLevels = container.getAllSubLevels();
        // With no sub-levels nothing is rebound or compiled, and the caller logs nothing.
        if (subLevels == null || !subLevels.iterator().hasNext()) {
            return false;
        }
        
        final Minecraft mc = Minecraft.getInstance();
        // The camera object is the main camera; only the frustum and the coordinates passed to
        // culling come from the portal-side view.
        final Camera camera = mc.gameRenderer.getMainCamera();
        final SubLevelRenderDispatcher dispatcher = SubLevelRenderDispatcher.get();
        
        //rebuild render data that is still bound to another renderer's
        //SectionRenderDispatcher
        rebindRenderData(mc, levelRenderer, subLevels);
        
        //vanilla's own frustum for this portal-side view
        final Frustum frustum = new Frustum(modelViewMatrix, projectionMatrix);
        // The frustum is offset by the portal-side camera position, the same position handed to
        // updateCulling below.
        frustum.prepare(camX, camY, camZ);
        // The spectator flag is false when there is no local player.
        final boolean spectator = mc.player != null && mc.player.isSpectator();
        
        //1. prepare sable's sub-level chunk rendering for this camera
        dispatcher.preRenderChunks(camera);
        
        //2. sub-level culling
        dispatcher.updateCulling(
            subLevels, camX, camY, camZ, VeilRenderBridge.create(frustum), spectator
        );
        
        //3. compile each sub-level's sections
        final RenderRegionCache regionCache = new RenderRegionCache();
        // Every sub-level in the list is compiled against one RenderRegionCache created for this
        // call.
        for (final ClientSubLevel subLevel : subLevels) {
            subLevel.getRenderData().compileSections(
                PrioritizeChunkUpdates.NEARBY, regionCache, camera
            );
        }
        return true;
    }
    
    /**
     * Only render data already bound to a different dispatcher is rebuilt; data with no bound
     * dispatcher is left for normal rendering.
     */
    private static void rebindRenderData(
        final Minecraft mc,
        final LevelRenderer levelRenderer,
        final Iterable<ClientSubLevel> subLevels
    ) {
        final net.minecraft.client.renderer.chunk.SectionRenderDispatcher current =
            levelRenderer.getSectionRenderDispatcher();
        // A renderer without a section dispatcher has nothing to rebind to, so nothing is checked.
        if (current == null) {
            return;
        }
        //tell the stale ones apart from the merely-unrendered before touching anything
        final java.util.ArrayList<ClientSubLevel> stale = new java.util.ArrayList<>();
        for (final ClientSubLevel subLevel : subLevels) {
            final net.minecraft.client.renderer.chunk.SectionRenderDispatcher bound =
                boundDispatcherOf(subLevel.getRenderData());
            if (bound != null && bound != current) {
                stale.add(subLevel);
            }
        }
        // When nothing is stale, mc.levelRenderer is never touched.
        if (stale.isEmpty()) {
            return;
        }
        //point mc.levelRenderer at this renderer while the render data is rebuilt
        final LevelRenderer previousRenderer = mc.levelRenderer;
        // No swap is needed when the given renderer is already Minecraft's current one.
        final boolean swapped = previousRenderer != levelRenderer;
        try {
            if (swapped) {
                ((IPMinecraftLevelRendererAccessor) (Object) mc).ip_setLevelRenderer(levelRenderer);
            }
            for (final ClientSubLevel subLevel : stale) {
                subLevel.updateRenderData();
            }
        }
        finally {
            // Running in finally restores the previous renderer even if a rebuild throws, and the
            // exception still reaches the caller.
            if (swapped) {
                ((IPMinecraftLevelRendererAccessor) (Object) mc).ip_setLevelRenderer(previousRenderer);
            }
        }
        LOGGER.debug(
            "[IPSablePortalCull] rebuilt {} craft render-data bound to the WRONG world's SectionRenderDispatcher{}",
            stale.size(), swapped ? " (swapped mc.levelRenderer for the rebuild)" : " (renderer already current)"
        );
    }
    
    /**
     * Render data that does not implement the accessor returns null here, so it is never counted
     * as stale.
     */
    private static net.minecraft.client.renderer.chunk.SectionRenderDispatcher boundDispatcherOf(
        final dev.ryanhcode.sable.sublevel.render.SubLevelRenderData renderData
    ) {
        return renderData instanceof final IPVanillaChunkedSubLevelRenderDataAccessor accessor
            ? accessor.ip_getSectionRenderDispatcher() : null;
    }
}
