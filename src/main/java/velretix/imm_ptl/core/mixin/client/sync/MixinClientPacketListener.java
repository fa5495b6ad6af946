/*
 * Hooks the client's handling of a player position packet. Once the handler runs on the client's
 * main thread, it reads the dimension stamped into the packet. If that dimension differs from the
 * local player's current level, the player is moved there at the packet's coordinates. The vanilla
 * position handling then continues in the new level.
 */
package velretix.imm_ptl.core.mixin.client.sync;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.ducks.IEPlayerPositionLookS2CPacket;
import velretix.imm_ptl.core.teleportation.ClientTeleportationManager;

/** A position packet for another dimension than the player's moves the player there first, without a respawn. */
@Mixin(ClientPacketListener.class)
public class MixinClientPacketListener {
    /**
     * Shift AFTER puts the hook past the thread check. On the first call from the network thread,
     * that check reschedules the handler and throws, so only the main-thread pass reaches this
     * code.
     */
    @Inject(
        method = "handleMovePlayer",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/util/thread/BlockableEventLoop;)V",
            shift = At.Shift.AFTER
        )
    )
    private void ip_moveToPacketDimension(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
        ResourceKey<Level> dimension = ((IEPlayerPositionLookS2CPacket) packet).ip_getPlayerDimension();
        LocalPlayer player = Minecraft.getInstance().player;
        // A packet with no stamped dimension, or a moment with no local player, leaves the vanilla
        // handling alone.
        if (dimension != null && player != null && player.level().dimension() != dimension) {
            ClientTeleportationManager.forceTeleportPlayer(dimension, new Vec3(packet.getX(), packet.getY(), packet.getZ()));
        }
    }
}
