/*
 * Changes how the client handles Sable's finalize-sub-level packet. If a sub-level already has
 * render data, that data is rebuilt in place; only a sub-level without render data gets the
 * original update call. After the packet is handled, the ship render watchdog is told the level
 * and plot coordinate.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.network.packets.tcp.ClientboundFinalizeSubLevelPacket;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.render.SubLevelRenderData;

import foundry.veil.api.network.handler.PacketContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPShipRenderWatchdog;

@Mixin(value = ClientboundFinalizeSubLevelPacket.class, remap = false)
public abstract class MixinSableFinalize_RenderWatchdog {
    
    @Shadow
    public abstract long plotCoordinate();
    
    //when render data already exists, rebuild it in place instead of updating it
    @Redirect(
        method = "handle",
        at = @At(
            value = "INVOKE",
            target = "Ldev/ryanhcode/sable/sublevel/ClientSubLevel;updateRenderData()V"
        ),
        require = 0
    )
    private void ip_rebuildInsteadOfRecreate(ClientSubLevel subLevel) {
        // Render data is null for a sub-level that doesn't have any yet, and that case falls back
        // to Sable's own update.
        SubLevelRenderData renderData = subLevel.getRenderData();
        if (renderData != null) {
            renderData.rebuild();
        }
        else {
            subLevel.updateRenderData();
        }
    }
    
    @Inject(method = "handle", at = @At("TAIL"), require = 0)
    private void ip_scheduleRenderRefresh(PacketContext context, CallbackInfo ci) {
        try {
            // Any throwable from the watchdog is swallowed, so the rest of finalize handling is
            // not affected.
            IPShipRenderWatchdog.onFinalized(context.level(), plotCoordinate());
        }
        catch (Throwable t) {
            // never break the finalize packet over compat work
        }
    }
}
