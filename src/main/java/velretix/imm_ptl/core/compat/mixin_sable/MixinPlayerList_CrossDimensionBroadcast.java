package velretix.imm_ptl.core.compat.mixin_sable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import velretix.imm_ptl.core.compat.sable_integration.IPShipThroughPortalSync;

/**
 * Vanilla's broadcast only reaches players in the broadcasting level, so
 * players on the other side of a portal miss the packet. After the vanilla
 * broadcast, the packet is also handed on to the other dimensions.
 */
@Mixin(value = PlayerList.class, priority = 1100)
public class MixinPlayerList_CrossDimensionBroadcast {
	
	@Shadow
	@Final
	private MinecraftServer server;
	
	@Inject(
		method = "broadcast",
		at = @At("RETURN"),
		require = 0
	)
	private void ip_broadcastToOtherDimensions(
		@Nullable Player except, double x, double y, double z, double distance,
		ResourceKey<Level> dimension, Packet<?> packet, CallbackInfo ci
	) {
		// custom payloads are not forwarded to other dimensions
		if (packet instanceof ClientboundCustomPayloadPacket) {
			return;
		}
		// A dimension key with no loaded server level gets no forwarding.
		ServerLevel level = server.getLevel(dimension);
		if (level != null) {
			IPShipThroughPortalSync.broadcastToOtherDimensions(
				level, x, y, z, distance, except, packet
			);
		}
	}
}
