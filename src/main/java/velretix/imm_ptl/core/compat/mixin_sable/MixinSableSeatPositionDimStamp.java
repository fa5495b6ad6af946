/*
 * Fills in the dimension on player position packets at the head of send, so the value is set
 * before the packet goes out. A packet that already carries a dimension is left untouched. The
 * cast to IEPlayerPositionLookS2CPacket only succeeds if the packet class implements that
 * interface.
 */
package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.server.network.ServerCommonPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Stamps outgoing player position packets with the player's current dimension
 * when the packet does not carry one yet.
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public class MixinSableSeatPositionDimStamp {

    /**
     * One static logger is shared by every listener instance, since the hook has no per-connection
     * state.
     */
    @Unique
    private static final org.slf4j.Logger ip_LOGGER =
        com.mojang.logging.LogUtils.getLogger();

    @org.spongepowered.asm.mixin.injection.Inject(
        method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
        at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
        require = 0
    )
    private void ip_stampPlayerDimension(
        net.minecraft.network.protocol.Packet<?> packet,
        net.minecraft.network.PacketSendListener listener,
        org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci
    ) {
        try {
            if (packet instanceof net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket) {
                velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket stamped =
                    (velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket) packet;
                // Only the game-phase listener exposes a player, so a position packet sent through
                // any other common listener goes out unstamped.
                if (stamped.ip_getPlayerDimension() == null
                    && ((Object) this) instanceof net.minecraft.server.network.ServerGamePacketListenerImpl sph) {
                    stamped.ip_setPlayerDimension(sph.player.level().dimension());
                }
            }
        } catch (Throwable t) {
            // Any failure, a failed cast included, is only logged, and the packet is still sent.
            ip_LOGGER.warn("[IPPosPacketStamp] failed: {}", String.valueOf(t));
        }
    }
}
