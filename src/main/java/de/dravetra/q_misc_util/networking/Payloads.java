/*
 * Registers this namespace's payloads with NeoForge during payload registration. There are two
 * server-to-client types and one client-to-server type, each paired with its codec and a handler.
 */
package de.dravetra.q_misc_util.networking;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import velretix.q_misc_util.ImplRemoteProcedureCall;
import velretix.q_misc_util.MiscNetworking;

public class Payloads {

	@SubscribeEvent
	public static void register(RegisterPayloadHandlersEvent event) {
		final PayloadRegistrar registrar = event.registrar("q_misc_util");
        // Dimension-id sync uses a shared handler instance, while the two remote-procedure-call
        // payloads forward to their own handle methods.
        registrar.playToClient(MiscNetworking.DimIdSyncPacket.TYPE, MiscNetworking.DimIdSyncPacket.CODEC, ClientPayloadHandler.getInstance());
        registrar.playToClient(ImplRemoteProcedureCall.S2CRPCPayload.TYPE, ImplRemoteProcedureCall.S2CRPCPayload.CODEC, (payload, context) -> payload.handle(context));
        registrar.playToServer(ImplRemoteProcedureCall.C2SRPCPayload.TYPE, ImplRemoteProcedureCall.C2SRPCPayload.CODEC, (payload, context) -> payload.handle(context));

	}

}
