package velretix.imm_ptl.core.platform_specific;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddSectionGeometryEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterSpriteSourceTypesEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import velretix.imm_ptl.core.CHelper;
import velretix.imm_ptl.core.ClientWorldLoader;
import velretix.imm_ptl.core.IPGlobal;
import velretix.imm_ptl.core.block_manipulation.BlockManipulationClient;
import velretix.imm_ptl.core.chunk_loading.ImmPtlClientChunkMap;
import velretix.imm_ptl.core.compat.IPSeatedView;
import velretix.imm_ptl.core.compat.create_integration.IPCreateGoldPortalTrackSource;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalPipeStubs;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShaftHalves;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackModel;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackStubs;
import velretix.imm_ptl.core.compat.dh_integration.IPDhLodOcclusionCapture;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalDrawnChunks;
import velretix.imm_ptl.core.compat.dh_integration.IPDhPortalView;
import velretix.imm_ptl.core.compat.physicsmod_integration.IPPhysicsOceanIntegration;
import velretix.imm_ptl.core.compat.sable_integration.IPSableClientPlotChunks;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPBalloonOverlayClip;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions;
import velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleDynLights;
import velretix.imm_ptl.core.render.context_management.RenderStates;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;

@Mod(value = "ip_aeronautics", dist = Dist.CLIENT)
public class GarleToClientEntry {
    public GarleToClientEntry(IEventBus modBus, ModContainer modContainer) {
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
        // Checks itself whether Physics Mod is loaded.
        IPPhysicsOceanIntegration.init();
        ModList mods = ModList.get();
        // The block atlas entry names the gold portal track's sprite source type in every game, so it is registered without
        // Create too; the source reads only the game's classes and warns itself when Create's texture is missing.
        modBus.addListener(RegisterSpriteSourceTypesEvent.class, IPCreateGoldPortalTrackSource::onRegisterSpriteSourceTypes);
        // Create: far-side track and pipe stubs, shaft halves through portals; the portal-track model; the end of each
        // rendered frame for the rider and crossing traces.
        if (mods.isLoaded("create")) {
            NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, IPCreatePortalTrackStubs::onClientTick);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, IPCreatePortalTrackStubs::onPreGameRender);
            NeoForge.EVENT_BUS.addListener(AddSectionGeometryEvent.class, IPCreatePortalTrackStubs::onAddSectionGeometry);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, IPCreatePortalPipeStubs::onClientTick);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, IPCreatePortalPipeStubs::onPreGameRender);
            NeoForge.EVENT_BUS.addListener(AddSectionGeometryEvent.class, IPCreatePortalPipeStubs::onAddSectionGeometry);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PostClientTickEvent.class, IPCreatePortalShaftHalves::onClientTick);
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, IPCreatePortalShaftHalves::onPreGameRender);
            NeoForge.EVENT_BUS.addListener(RenderLevelStageEvent.class, IPCreatePortalShaftHalves::onRenderStage);
            modBus.addListener(ModelEvent.ModifyBakingResult.class, IPCreatePortalTrackModel::onModifyBakingResult);
            // Whether the frame crossed a portal only the portal renderer knows, and it is not written here: false.
            NeoForge.EVENT_BUS.addListener(RenderFrameEvent.Post.class, e -> IPSeatedView.afterFrame(false));
        }
        // Distant Horizons: after RenderStates.init, so each frame's view positions come from the portals of the frame before.
        if (mods.isLoaded("distanthorizons")) {
            IPDhLodOcclusionCapture.init();
            IPDhPortalDrawnChunks.init();
            NeoForge.EVENT_BUS.addListener(IPGlobal.PreGameRenderEvent.class, e -> {
                Vec3 camera = CHelper.getCurrentCameraPos();
                if (camera != null && RenderStates.originalPlayerDimension != null) {
                    IPDhPortalView.updateFromLastFrame(camera, RenderStates.originalPlayerDimension);
                }
            });
        }
        // Sable: plot chunks the client receives are registered with their ship, and dropped with it;
        // the client's copy of the straddle sessions and the ships' lamps through portals.
        if (mods.isLoaded("sable")) {
            ImmPtlClientChunkMap.clientChunkLoadSignal.connect(chunk ->
                IPSableClientPlotChunks.onChunkLoaded((ClientLevel) chunk.getLevel(), chunk));
            ImmPtlClientChunkMap.clientChunkUnloadSignal.connect(chunk ->
                IPSableClientPlotChunks.onChunkDropped((ClientLevel) chunk.getLevel(), chunk.getPos()));
            IPStraddleClientSessions.init();
            if (mods.isLoaded("sodiumdynamiclights")) {
                IPStraddleDynLights.init();
            }
        }
        if (mods.isLoaded("aeronautics") && mods.isLoaded("veil")) {
            IPBalloonOverlayClip.init();
        }
    }
}
