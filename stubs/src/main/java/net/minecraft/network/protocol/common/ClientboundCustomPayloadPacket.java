// Stand-in for Minecraft's ClientboundCustomPayloadPacket: the game is the host and is not rebuilt here; only the
// members this mod calls. Carries a mod payload to the client; the codec writes the payload's id, then the payload
// with the codec registered for it (play, to the client).
package net.minecraft.network.protocol.common;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientCommonPacketListener> {
    public static final PacketType<ClientboundCustomPayloadPacket> TYPE =
        new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("custom_payload"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCustomPayloadPacket> GAMEPLAY_STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> NetworkRegistry.encodePayload(buf, packet.payload(), ConnectionProtocol.PLAY, PacketFlow.CLIENTBOUND),
        buf -> new ClientboundCustomPayloadPacket(NetworkRegistry.decodePayload(buf, ConnectionProtocol.PLAY, PacketFlow.CLIENTBOUND))
    );

    @Override
    public PacketType<ClientboundCustomPayloadPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientCommonPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
