/*
 * Wraps Sable's sub-level tracking tick and its removal callback so the packets they send are
 * force-redirected toward the level this tracking system belongs to. Both wrappers follow the same
 * order: enter PacketRedirection.withForceRedirect for that level, set IPSablePortalSync's
 * force-redirect flag, run the original, then clear the flag in finally. Clearing it in finally
 * means an exception inside Sable's code cannot leave the flag set.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;

import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * Runs Sable's tracking {@code tick} and {@code onSubLevelRemoved} inside a forced
 * packet redirection to the tracking system's own level, with
 * {@code IPSablePortalSync}'s force-redirect flag set. Skips wrapping if the
 * level field is null.
 */
@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public class MixinSableTrackingSystem_DimensionAwareSend {

    /**
     * The target's own final level field, read once into a local by each wrapper.
     */
    @org.spongepowered.asm.mixin.Shadow
    @org.spongepowered.asm.mixin.Final
    private ServerLevel level;

    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(
        method = "tick",
        require = 0
    )
    private void ip_sendDimensionTagged(
        SubLevelContainer container,
        com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original
    ) {
        ServerLevel trackedLevel = this.level;
        // With no level there is nothing to redirect to, so the original tick runs bare, with
        // neither the redirection nor the flag.
        if (trackedLevel == null) {
            original.call(container);
            return;
        }
        PacketRedirection.withForceRedirect(trackedLevel, () -> {
            // The flag is set inside the redirection scope and cleared before that scope ends, so
            // it is only up while both are active.
            velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync.beginForceRedirect();
            try {
                original.call(container);
            } finally {
                velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync.endForceRedirect();
            }
        });
    }

    @com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod(
        method = "onSubLevelRemoved",
        require = 0
    )
    private void ip_sendRemovalDimensionTagged(
        SubLevel subLevel,
        dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason reason,
        com.llamalad7.mixinextras.injector.wrapoperation.Operation<Void> original
    ) {
        ServerLevel trackedLevel = this.level;
        // Same null fallback as the tick wrapper: the removal runs without redirection or flag.
        if (trackedLevel == null) {
            original.call(subLevel, reason);
            return;
        }
        PacketRedirection.withForceRedirect(trackedLevel, () -> {
            velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync.beginForceRedirect();
            try {
                original.call(subLevel, reason);
            } finally {
                velretix.imm_ptl.core.compat.sable_integration.IPSablePortalSync.endForceRedirect();
            }
        });
    }
}
