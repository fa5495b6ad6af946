package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;

import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Ship portal traversal. sable is an optional dependency, so the sable-touching logic lives in
 * {@link IPShipPortalTraversalImpl} and is only reached after the mod list confirms sable is loaded.
 */
public final class IPShipPortalTraversal {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * These flags are plain statics without synchronization, so tick is expected on the server
     * thread only.
     */
    private static boolean sableLoaded;
    private static boolean checkedSable;
    private static boolean errorLogged;
    // Whether the activation message has been logged.
    private static boolean activeLogged;
    // Last server seen; a different one triggers the impl's server-start hook.
    private static WeakReference<MinecraftServer> currentServer = new WeakReference<>(null);

    private IPShipPortalTraversal() {
    }

    /**
     * Drives ship portal traversal for one server tick.
     */
    public static void tick(MinecraftServer server) {
        // Any escaped throw from the sable-touching impl must be contained and reported once.
        try {
            // The mod list is consulted only on the first tick; the result is cached for the
            // process lifetime.
            if (!checkedSable) {
                checkedSable = true;
                sableLoaded = ModList.get().isLoaded("sable");
                if (!sableLoaded) {
                    LOGGER.debug("[IPShipPortal] sable not present; ship portal traversal disabled");
                }
            }
            if (!sableLoaded) {
                return;
            }
            if (!activeLogged) {
                activeLogged = true;
                LOGGER.debug("[IPShipPortal] active - sable ships will traverse IP portals");
            }
            // A different server means a new world: notify the impl before ticking.
            if (currentServer.get() != server) {
                // A weak reference, so a stopped server is not kept alive by this field; a
                // collected server reads as null and counts as different.
                currentServer = new WeakReference<>(server);
                IPShipPortalTraversalImpl.onServerStarted(server);
            }
            IPShipPortalTraversalImpl.tick(server);
        } catch (Throwable e) {
            // Errors are logged only once, but ticking is still attempted on later ticks; each
            // later failure is swallowed silently.
            if (!errorLogged) {
                errorLogged = true;
                LOGGER.error("[IPShipPortal] DISABLED by error: {}", e.toString(), e);
            }
        }
    }

}
