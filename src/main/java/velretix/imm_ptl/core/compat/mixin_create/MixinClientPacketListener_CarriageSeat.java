/*
 * When the server sets the client player's position, the local player can end up out of place on a
 * Create carriage. After the packet is handled, the view is handed back to the carriage the player
 * rides. The hook is optional and does nothing when no player exists or the vehicle is not a
 * carriage contraption.
 */
package velretix.imm_ptl.core.compat.mixin_create;

import com.simibubi.create.content.trains.entity.CarriageContraptionEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.create_integration.IPCreateSeatedView;

/**
 * After the server moves the player, the view is seated again on the carriage
 * the player still rides.
 */
@Mixin(ClientPacketListener.class)
public class MixinClientPacketListener_CarriageSeat {
	@Inject(
		method = "handleMovePlayer",
		at = @At("TAIL"),
		require = 0, expect = 0
	)
	private void ip_backOnCarriageSeat(ClientboundPlayerPositionPacket packet, CallbackInfo ci) {
		// The local player is read from the client instance and not from the packet.
		LocalPlayer player = Minecraft.getInstance().player;
		if (player != null
			&& player.getVehicle() instanceof CarriageContraptionEntity carriage
		) {
			// The hook runs at the tail, so the seat is restored after the new position has
			// already been applied.
			IPCreateSeatedView.onSeated(player, carriage);
		}
	}
}
