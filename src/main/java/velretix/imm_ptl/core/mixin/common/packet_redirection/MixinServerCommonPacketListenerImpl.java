/*
 * Rewrites each packet at the head of a connection's send. For a player connection, a position
 * packet without a dimension is first stamped with the player's current dimension. The packet then
 * goes through PacketRedirection, which wraps it while a forced redirect is active on the sending
 * thread.
 */
package velretix.imm_ptl.core.mixin.common.packet_redirection;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraft.server.network.ServerPlayerConnection;
import net.neoforged.fml.ModList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

import velretix.imm_ptl.core.compat.sable_integration.IPSableCompatHelper;
import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;
import velretix.imm_ptl.core.network.PacketRedirection;

/**
 * What a player's connection sends: a position packet gets the player's dimension, and a packet sent inside
 * {@link PacketRedirection#withForceRedirect} goes out wrapped for the forced dimension (with Sable loaded, not the
 * payloads that {@link IPSableCompatHelper#isDimensionAgnosticPacket} names).
 */
@Mixin(ServerCommonPacketListenerImpl.class)
public class MixinServerCommonPacketListenerImpl {
    @ModifyVariable(
        method = "send(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketSendListener;)V",
        at = @At("HEAD"),
        argsOnly = true
    )
    private Packet<?> ip_redirectIfForced(Packet<?> packet) {
        // A listener that is not a ServerPlayerConnection has no player to take a dimension from,
        // so its packets pass through unchanged.
        if (!((Object) this instanceof ServerPlayerConnection connection)) {
            return packet;
        }
        ServerPlayer player = connection.getPlayer();
        // Stamping comes before the redirect step, so a position packet that ends up wrapped still
        // carries the dimension. A packet stamped earlier keeps its own dimension.
        if (packet instanceof ClientboundPlayerPositionPacket && ((IEPlayerPositionLookS2CPacket) packet).ip_getPlayerDimension() == null) {
            ((IEPlayerPositionLookS2CPacket) packet).ip_setPlayerDimension(player.level().dimension());
        }
        // With Sable loaded, packets it marks as dimension-agnostic skip redirection but keep the
        // stamp applied above.
        if (ModList.get().isLoaded("sable") && IPSableCompatHelper.isDimensionAgnosticPacket(packet)) {
            return packet;
        }
        return PacketRedirection.redirectIfForced(player, packet);
    }
}
