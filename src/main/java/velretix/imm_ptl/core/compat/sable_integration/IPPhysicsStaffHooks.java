package velretix.imm_ptl.core.compat.sable_integration;

import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

import velretix.imm_ptl.core.portal.Portal;

/**
 * Entry points from {@code imm_ptl}'s hooks into the physics-staff portal
 * integration. Each call does nothing unless both Simulated and Sable are
 * loaded, so the integration classes are only loaded in that case.
 */
public final class IPPhysicsStaffHooks {

    /**
     * Read once when the class loads; the integration classes are only loaded through calls made
     * while this is true.
     */
    private static final boolean ACTIVE =
        ModList.get().isLoaded("simulated") && ModList.get().isLoaded("sable");

    private IPPhysicsStaffHooks() {}

    public static void onServerStarted() {
        if (ACTIVE) {
            IPPhysicsStaffPortals.reset();
        }
    }

    public static void onServerPlayerTeleported(
        ServerPlayer player, ResourceKey<Level> fromDim, Portal portal
    ) {
        if (ACTIVE) {
            IPPhysicsStaffPortals.onPlayerTeleported(player, fromDim, portal);
        }
    }

    public static void onClientPlayerTeleported(Portal portal) {
        if (ACTIVE) {
            IPPhysicsStaffPortalsClient.onPlayerTeleported(portal);
        }
    }

    public static void onShipMoved(
        ServerLevel src, ServerLevel dst, UUID uuid, Portal portal, IPSableBridge.Moved moved
    ) {
        if (ACTIVE) {
            IPPhysicsStaffPortals.onShipMoved(src, dst, uuid, portal, moved);
        }
    }
}
