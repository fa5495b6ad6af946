/*
 * Adds the Immersive Portals track provider to Create's portal track registry once the built-in
 * defaults are in.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.track.AllPortalTracks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreatePortalTrackProvider;

// Registers the Immersive Portals track provider after Create's default portal tracks.
@Mixin(value = AllPortalTracks.class, remap = false)
public class MixinCreateAllPortalTracks {
    /**
     * TAIL places this after the default registrations made in registerDefaults. The hook is
     * optional, so if it fails to match, only the defaults are registered.
     */
    @Inject(
        method = "registerDefaults",
        at = @At("TAIL"),
        require = 0, expect = 0
    )
    private static void ip_registerImmersivePortals(CallbackInfo ci) {
        // Called once for each registerDefaults run.
        IPCreatePortalTrackProvider.register();
    }
}
