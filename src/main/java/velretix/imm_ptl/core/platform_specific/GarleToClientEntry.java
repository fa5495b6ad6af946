package velretix.imm_ptl.core.platform_specific;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.block_manipulation.BlockManipulationClient;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;

@Mod(value = "ip_aeronautics", dist = Dist.CLIENT)
public class GarleToClientEntry {
    public GarleToClientEntry(net.neoforged.bus.api.IEventBus modBus, ModContainer modContainer) {
        // Registers the config screen, so the mod list's config button opens IPConfigScreen over
        // the parent.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, (IConfigScreenFactory) (container, parent) -> {
            return new IPConfigScreen(parent);
        });
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> NeoForge.EVENT_BUS.post(new IPGlobal.PostClientTickEvent()));
        NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Pre.class, e -> NeoForge.EVENT_BUS.post(new IPGlobal.PreGameRenderEvent()));
        ClientWorldLoader.init();
        ClientTeleportationManager.init();
        RenderStates.init();
        BlockManipulationClient.init();
        // Create: far-side track and pipe stubs, shaft halves through portals; the portal-track model and its gold sprites.
        if (net.neoforged.fml.ModList.get().isLoaded("create")) {
            NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackStubs::onClientTick);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackStubs::onPreGameRender);
            NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.client.event.AddSectionGeometryEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackStubs::onAddSectionGeometry);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipeStubs::onClientTick);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipeStubs::onPreGameRender);
            NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.client.event.AddSectionGeometryEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipeStubs::onAddSectionGeometry);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftHalves::onClientTick);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftHalves::onPreGameRender);
            NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.client.event.RenderLevelStageEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftHalves::onRenderStage);
            modBus.addListener(net.neoforged.neoforge.client.event.ModelEvent.ModifyBakingResult.class, velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackModel::onModifyBakingResult);
            modBus.addListener(net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent.class, velretix.imm_ptl.core.compat.create_integration.IPCreateGoldPortalTrackSource::onRegisterSpriteSourceTypes);
        }
        // Physics Mod ocean: checks itself whether Physics Mod is loaded.
        velretix.imm_ptl.core.compat.physicsmod_integration.IPPhysicsOceanIntegration.init();
        // Distant Horizons: after RenderStates.init, so each frame's view positions come from the portals of the frame before.
        if (net.neoforged.fml.ModList.get().isLoaded("distanthorizons")) {
            velretix.imm_ptl.core.compat.dh_integration.IPDhLodOcclusionCapture.init();
            velretix.imm_ptl.core.compat.dh_integration.IPDhPortalDrawnChunks.init();
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, e -> {
                net.minecraft.world.phys.Vec3 camera = velretix.imm_ptl.core.CHelper.getCurrentCameraPos();
                if (camera != null && RenderStates.originalPlayerDimension != null) {
                    velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView.updateFromLastFrame(camera, RenderStates.originalPlayerDimension);
                }
            });
        }
        // Sable: plot chunks the client receives are registered with their ship, and dropped with it.
        // Straddling ships: the client's copy of the sessions, ship lamps through portals, the balloon overlay cut.
        if (net.neoforged.fml.ModList.get().isLoaded("sable")) {
            velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.init();
            if (net.neoforged.fml.ModList.get().isLoaded("sodiumdynamiclights")) {
                velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleDynLights.init();
            }
        }
        if (net.neoforged.fml.ModList.get().isLoaded("aeronautics") && net.neoforged.fml.ModList.get().isLoaded("veil")) {
            velretix.imm_ptl.core.compat.sable_straddle.client.IPBalloonOverlayClip.init();
        }
        if (net.neoforged.fml.ModList.get().isLoaded("sable")) {
            velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap.clientChunkLoadSignal.connect(chunk ->
                velretix.imm_ptl.core.compat.sable_integration.IPSableClientPlotChunks.onChunkLoaded(
                    (net.minecraft.client.multiplayer.ClientLevel) chunk.getLevel(), chunk));
            velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap.clientChunkUnloadSignal.connect(chunk ->
                velretix.imm_ptl.core.compat.sable_integration.IPSableClientPlotChunks.onChunkDropped(
                    (net.minecraft.client.multiplayer.ClientLevel) chunk.getLevel(), chunk.getPos()));
        }
    }
}
