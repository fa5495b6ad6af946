/*
 * Shields portal rendering from any exception in IPDhTextureGuardImpl. beforePortalRendering
 * reports whether a backup was taken, and any Throwable from either call sets failed, which blocks
 * every later save.
 */
package velretix.imm_ptl.core.compat.dh_integration;

import com.mojang.logging.LogUtils;

import net.neoforged.fml.ModList;

import org.slf4j.Logger;

import velretix.imm_ptl.core.render.context_management.PortalRendering;

/**
 * Saves DH's color and depth textures into a backup before portal rendering and restores them afterwards.
 * Disables itself after the first failure.
 */
public final class IPDhTextureGuard {
    private IPDhTextureGuard() {}
    
    private static final Logger LOGGER = LogUtils.getLogger();
    private static Boolean dhLoaded;
    private static boolean failed;
    
    public static boolean beforePortalRendering() {
        // A save is skipped while a portal is already being rendered, when the feature is off,
        // after a failure or without DH.
        if (!IPDhPortalView.ENABLED || failed || PortalRendering.isRendering() || !isDhLoaded()) {
            return false;
        }
        try {
            return IPDhTextureGuardImpl.save();
        }
        catch (Throwable e) {
            failed = true;
            LOGGER.warn("[IPDhPortalView] could not preserve DH textures across portal rendering; disabled: {}", e.toString());
            return false;
        }
    }
    
    public static void afterPortalRendering() {
        // Runs without the checks above, because restore returns at once when no save succeeded.
        try {
            IPDhTextureGuardImpl.restore();
        }
        catch (Throwable e) {
            failed = true;
            LOGGER.warn("[IPDhPortalView] could not restore DH textures after portal rendering; disabled: {}", e.toString());
        }
    }
    
    private static boolean isDhLoaded() {
        if (dhLoaded == null) {
            // The result is cached for good, including false when ModList.get() was still null.
            dhLoaded = ModList.get() != null && ModList.get().isLoaded("distanthorizons");
        }
        return dhLoaded;
    }
}
