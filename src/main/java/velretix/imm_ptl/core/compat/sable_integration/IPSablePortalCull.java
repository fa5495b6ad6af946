package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Portal-side world sub-level rendering for SABLE'S VANILLA RENDERER PATH.
 *
 * <p>Drives sable's sub-level culling and section compiling for a portal-side world,
 * with the parameters vanilla computed for that world (camera pos, modelView/projection
 * matrices). Stays off when Sodium is present or sable/veil's render classes are
 * missing, and after any error.
 */
public class IPSablePortalCull {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * These flags are plain statics and are not thread-safe, so this code must stay on the render
     * thread.
     */
    private static boolean checked = false;
    private static boolean enabled = false;
    private static boolean logged = false;
    
    private static boolean isEnabled() {
        // The result is cached after the first call, so a later load of sodium or sable would not
        // be noticed.
        if (!checked) {
            checked = true;
            try {
                //sable's vanilla-path render API + veil's render bridge must exist
                Class.forName("dev.ryanhcode.sable.sublevel.render.dispatcher.SubLevelRenderDispatcher");
                Class.forName("foundry.veil.api.client.render.VeilRenderBridge");
                //With Sodium, sable uses its Sodium renderer, which already culls
                //portal-side worlds. Stay off then.
                final boolean sodiumPresent =
                    net.neoforged.fml.ModList.get().isLoaded("sodium");
                enabled = !sodiumPresent;
                if (sodiumPresent) {
                    LOGGER.debug("[IPSablePortalCull] Sodium present - sable uses its Sodium renderer, which already culls portal-side worlds; this fix stays off");
                }
            }
            catch (Throwable e) {
                enabled = false;
            }
        }
        return enabled;
    }
    
    /**
     * Drive sable's vanilla sub-level culling for a portal-side world, using the
     * camera/matrix parameters vanilla computed for it.
     */
    public static void cullForPortalSideWorld(
        LevelRenderer levelRenderer,
        ClientLevel world,
        double camX, double camY, double camZ,
        Matrix4f modelViewMatrix,
        Matrix4f projectionMatrix
    ) {
        if (!isEnabled()) {
            return;
        }
        try {
            final boolean did = IPSablePortalCullImpl.cull(
                levelRenderer, world, camX, camY, camZ, modelViewMatrix, projectionMatrix
            );
            if (did && !logged) {
                logged = true;
                LOGGER.debug("[IPSablePortalCull] driving sable sub-level culling for " +
                    "portal-side world {} (sable vanilla renderer path)", world.dimension().location());
            }
        }
        catch (Throwable e) {
            // Any error switches the feature off for the session, and it is never checked again.
            enabled = false;
            LOGGER.debug("[IPSablePortalCull] disabled after error: {}", e.toString());
        }
    }
}
