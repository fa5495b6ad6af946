/*
 * Single entry point for the Physics Mod ocean integration. It runs once, registers the renderer
 * hooks only when Physics Mod is loaded, and logs any binding failure at debug level instead of
 * throwing.
 */
package velretix.imm_ptl.core.compat.physicsmod_integration;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

public final class IPPhysicsOceanIntegration {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String PHYSICS_MOD_ID = "physicsmod";

    /**
     * Set before the loaded check, so a call that finds Physics Mod absent is never retried.
     */
    private static boolean initialized = false;

    private IPPhysicsOceanIntegration() {
    }

    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;

        // Only bind to Physics Mod when it is actually loaded.
        try {
            if (!ModList.get().isLoaded(PHYSICS_MOD_ID)) {
                return;
            }
        } catch (Throwable t) {
            // If the mod list is unavailable, the integration stays off.
            return;
        }

        try {
            IPPhysicsOceanImpl.register();
        } catch (Throwable t) {
            LOGGER.debug(
                "[IPPhysicsOcean] Physics Mod detected but ocean integration could not bind " +
                    "(likely a Physics Mod update changed internals): {}",
                String.valueOf(t)
            );
        }
    }
}
