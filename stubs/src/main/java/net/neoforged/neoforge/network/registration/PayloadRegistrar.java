// Stand-in for NeoForge's PayloadRegistrar: the loader is the host and is not rebuilt here; only the members this mod
// calls. Keeps each registration (type, codec, handler, flow, phase, version) and enters it in NetworkRegistry, where
// the in-process connection, a test or the host finds it.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Each play or configuration call stores a registration carrying this registrar's version and
 * enters it in NetworkRegistry at once, returning the registrar for chaining. Registering the same
 * id, flow and phase twice on one registrar throws IllegalArgumentException. Across registrars,
 * NetworkRegistry keeps the latest registration. registrations() gives a read-only view in call
 * order.
 */
public class PayloadRegistrar {
    private final String version;
    private final List<PayloadRegistration<?>> registrations = new ArrayList<>();

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
        CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler
    ) {
        return register(type, codec, handler, PacketFlow.CLIENTBOUND, ConnectionProtocol.PLAY);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
        CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler
    ) {
        return register(type, codec, handler, PacketFlow.SERVERBOUND, ConnectionProtocol.PLAY);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
        CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler
    ) {
        return register(type, codec, handler, PacketFlow.CLIENTBOUND, ConnectionProtocol.CONFIGURATION);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(
        CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler
    ) {
        return register(type, codec, handler, PacketFlow.SERVERBOUND, ConnectionProtocol.CONFIGURATION);
    }

    public String version() {
        return version;
    }

    /** What this registrar registered, in order. */
    public List<PayloadRegistration<?>> registrations() {
        return Collections.unmodifiableList(registrations);
    }

    private <T extends CustomPacketPayload> PayloadRegistrar register(
        CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
        PacketFlow flow, ConnectionProtocol protocol
    ) {
        for (PayloadRegistration<?> existing : registrations) {
            if (existing.type().id().equals(type.id()) && existing.flow() == flow && existing.protocol() == protocol) {
                throw new IllegalArgumentException("Payload " + type.id() + " is already registered " + flow.id() + " in " + protocol.id());
            }
        }
        PayloadRegistration<T> registration = new PayloadRegistration<>(type, codec, handler, flow, protocol, version);
        registrations.add(registration);
        NetworkRegistry.register(registration);
        return this;
    }
}
