// Stand-in for what NeoForge keeps of a payload registration: the loader is the host and is not rebuilt here.
// The payload's type, its codec, its handler, the way it flows and the phase it is sent in, and the registrar's version.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public record PayloadRegistration<T extends CustomPacketPayload>(
    CustomPacketPayload.Type<T> type,
    StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
    IPayloadHandler<T> handler,
    PacketFlow flow,
    ConnectionProtocol protocol,
    String version
) {
    /** Calls the handler; the payload must be of this registration's type. */
    @SuppressWarnings("unchecked")
    public void handle(CustomPacketPayload payload, IPayloadContext context) {
        if (!payload.type().id().equals(type.id())) {
            throw new IllegalArgumentException("Payload " + payload.type().id() + " given to the handler of " + type.id());
        }
        handler.handle((T) payload, context);
    }
}
