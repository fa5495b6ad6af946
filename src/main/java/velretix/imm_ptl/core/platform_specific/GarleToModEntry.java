/*
 * Serves as the mod's common entry for the "ip_aeronautics" id: NeoForge builds it once, handing
 * it the mod bus, and everything is wired up from the constructor. Config loading comes first,
 * then the network payload classes and the registry handler are attached to the mod bus. Gameplay
 * listeners go on the global NeoForge bus. Entity types and the placeholder block are registered
 * later, inside the RegisterEvent callback, under the mod's own namespace. Optional bridges to
 * other mods start only when those mods are present.
 */
package velretix.imm_ptl.core.platform_specific;

import de.dravetra.imm_ptl.events.ServerCleanupEvent;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import velretix.imm_ptl.core.compat.IPFramedPortalBlocks;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalEdges;
import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalShafts;
import velretix.imm_ptl.core.compat.sable_integration.IPShipPortalTraversal;
import velretix.imm_ptl.core.compat.sable_straddle.IPStraddleCommand;
import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.network.ImmPtlNetworkConfig;
import velretix.imm_ptl.core.network.ImmPtlNetworking;
import velretix.imm_ptl.core.portal.Mirror;
import velretix.imm_ptl.core.portal.Portal;
import velretix.imm_ptl.core.portal.PortalPlaceholderBlock;
import velretix.imm_ptl.core.portal.global_portals.GlobalTrackedPortal;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectingPortal;
import velretix.imm_ptl.core.portal.global_portals.VerticalConnectorTravelGuard;
import velretix.imm_ptl.core.portal.nether_portal.GeneralBreakablePortal;

/**
 * The mod's common entry, on both sides: loads the config before anything reads it, registers the
 * payloads, the portal entity types and the placeholder block, sends a joining player the global
 * portals, starts the server-side guards, and starts the bridges to Create and Sable when those
 * mods are loaded.
 */
@Mod("ip_aeronautics")
public class GarleToModEntry {
    public GarleToModEntry(IEventBus modBus, ModContainer modContainer) {
        // Must run first: IPConfig.getConfig dereferences a static holder that stays null until
        // this call, so any init below that reads the config would otherwise fail with a
        // NullPointerException.
        IPConfig.load();
        modBus.register(de.dravetra.imm_ptl.networking.Payloads.class);
        modBus.register(de.dravetra.q_misc_util.networking.Payloads.class);
        modBus.register(ImmPtlNetworkConfig.class);
        // RegisterEvent fires once per registry, and each event.register call with a registry key
        // only takes effect for the matching registry, so one handler covers both entity types and
        // blocks.
        modBus.addListener(RegisterEvent.class, GarleToModEntry::register);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, e -> {
            // The login event is also seen on non-server players; the pattern match keeps the
            // global portal sync to real server-side players.
            if (e.getEntity() instanceof ServerPlayer player) {
                ImmPtlNetworking.sendAllGlobalPortalsTo(player);
            }
        });
        VerticalConnectorTravelGuard.init();
        IPFramedPortalBlocks.init();
        // The Create-side inits are only reached when a mod with id "create" is loaded; without it
        // they are never called.
        if (ModList.get().isLoaded("create")) {
            IPCreatePortalEdges.init();
            IPCreatePortalShafts.init();
        }
        if (ModList.get().isLoaded("sable")) {
            IPShipPortalAnchors.init();
            IPStraddleCommand.init();
            // Ship traversal runs once per server tick, in the Post phase, after that tick's own
            // work.
            NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, e -> IPShipPortalTraversal.tick(e.getServer()));
        }
        // Server stop is re-posted as ServerCleanupEvent on the same bus, so cleanup listeners get
        // the stopped server.
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, e -> NeoForge.EVENT_BUS.post(new ServerCleanupEvent(e.getServer())));
    }
    
    private static void register(RegisterEvent event) {
        event.register(Registries.ENTITY_TYPE, id("portal"), () -> Portal.ENTITY_TYPE);
        event.register(Registries.ENTITY_TYPE, id("mirror"), () -> Mirror.ENTITY_TYPE);
        event.register(Registries.ENTITY_TYPE, id("global_tracked_portal"), () -> GlobalTrackedPortal.ENTITY_TYPE);
        event.register(Registries.ENTITY_TYPE, id("vertical_connecting_portal"), () -> VerticalConnectingPortal.ENTITY_TYPE);
        event.register(Registries.ENTITY_TYPE, id("general_breakable_portal"), () -> GeneralBreakablePortal.ENTITY_TYPE);
        event.register(Registries.BLOCK, id("portal_placeholder"), () -> PortalPlaceholderBlock.instance);
    }
    
    /**
     * For example, "portal" becomes "ip_aeronautics:portal".
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("ip_aeronautics", path);
    }
}
