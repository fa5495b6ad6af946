/*
 * After Sable sends a player the full sync of a sub-level, this resends that sub-level's rope data
 * to the same player.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPShipRopeCompat;

@Mixin(value = SubLevelTrackingSystem.class, remap = false)
public class MixinSableFullSync_RopeResend {
    @Inject(method = "sendFullSync", at = @At("TAIL"), require = 0)
    private void ip_resendRopes(ServerPlayer player, ServerSubLevel subLevel, CustomPacketPayload extraPacket, CallbackInfo ci) {
        // Rope resending runs only when the sub-level's level is a ServerLevel.
        if (subLevel.getLevel() instanceof ServerLevel level) {
            IPShipRopeCompat.resendRopesAfterFullSync(level, subLevel, player);
        }
    }
}
