/*
 * Registers network payload types and their handlers when NeoForge fires the payload registration
 * event. Each registration pairs a payload type with its codec and a lambda that forwards the
 * decoded payload to the payload's own handle method. Two registrars with different namespaces are
 * used: one holds the configuration-phase pair and the portal sync and teleport packets, and the
 * other holds only the redirection wrapper.
 */
package de.dravetra.imm_ptl.networking;

import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import velretix.imm_ptl.core.network.ImmPtlNetworkConfig;
import velretix.imm_ptl.core.network.ImmPtlNetworking;
import velretix.imm_ptl.core.network.PacketRedirection;

public class Payloads {

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		final PayloadRegistrar registrar = event.registrar("immersive_portals_core");

		// Configuration-phase pair.
		registrar.configurationToClient(
				ImmPtlNetworkConfig.S2CConfigStartPacket.TYPE,
				ImmPtlNetworkConfig.S2CConfigStartPacket.CODEC,
				(payload, context) -> payload.handle(context)
		);
		registrar.configurationToServer(
				ImmPtlNetworkConfig.C2SConfigCompletePacket.TYPE,
				ImmPtlNetworkConfig.C2SConfigCompletePacket.CODEC,
				(payload, context) -> payload.handle(context)
		);
		// The context is cast to ServerPayloadContext because this handler is registered only for
		// client-to-server play traffic.
		registrar.playToServer(
				ImmPtlNetworking.TeleportPacket.TYPE,
				ImmPtlNetworking.TeleportPacket.CODEC,
				(payload, context) -> payload.handle((ServerPayloadContext) context)
		);
		registrar.playToClient(
				ImmPtlNetworking.GlobalPortalSyncPacket.TYPE,
				ImmPtlNetworking.GlobalPortalSyncPacket.CODEC,
				(payload, context) -> payload.handle()
		);
		registrar.playToClient(
				ImmPtlNetworking.PortalSyncPacket.TYPE,
				ImmPtlNetworking.PortalSyncPacket.CODEC,
				(payload, context) -> payload.handle()
		);

		final PayloadRegistrar redirector = event.registrar("i");

		// The listener is cast to the client game listener so the wrapped packet can be handled
		// through it.
		redirector.playToClient(
				PacketRedirection.Payload.TYPE,
				PacketRedirection.Payload.CODEC,
				(payload, context) -> payload.handle((ClientGamePacketListener) context.listener())
		);
	}

}
