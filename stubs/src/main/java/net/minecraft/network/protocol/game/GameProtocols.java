// Stand-in for Minecraft's GameProtocols: the game is the host and is not rebuilt here; only the members this mod calls.
// The play phase's client-bound packets (those this mod names): a packet is written as its index here, then its body.
package net.minecraft.network.protocol.game;

import java.util.List;
import java.util.function.Function;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public final class GameProtocols {
    private record Entry<P extends Packet<? super ClientGamePacketListener>>(
        PacketType<P> type, StreamCodec<? super RegistryFriendlyByteBuf, P> codec
    ) {
    }

    /**
     * A packet's id is its index in this three-entry list, so the ids differ from those the game's
     * play protocol gives these packets, since that protocol registers many more packet types.
     */
    private static final List<Entry<?>> CLIENTBOUND_PACKETS = List.of(
        new Entry<>(ClientboundCustomPayloadPacket.TYPE, ClientboundCustomPayloadPacket.GAMEPLAY_STREAM_CODEC),
        new Entry<>(ClientboundSetPassengersPacket.TYPE, ClientboundSetPassengersPacket.STREAM_CODEC),
        new Entry<>(ClientboundPlayerPositionPacket.TYPE, ClientboundPlayerPositionPacket.STREAM_CODEC)
    );

    public static final ProtocolInfo.Unbound<ClientGamePacketListener, RegistryFriendlyByteBuf> CLIENTBOUND_TEMPLATE = new ProtocolInfo.Unbound<>() {
        @Override
        public ProtocolInfo<ClientGamePacketListener> bind(Function<ByteBuf, RegistryFriendlyByteBuf> decorator) {
            return new Bound(decorator);
        }

        @Override
        public ConnectionProtocol id() {
            return ConnectionProtocol.PLAY;
        }

        @Override
        public PacketFlow flow() {
            return PacketFlow.CLIENTBOUND;
        }
    };

    private GameProtocols() {
    }

    private record Bound(Function<ByteBuf, RegistryFriendlyByteBuf> decorator) implements ProtocolInfo<ClientGamePacketListener> {
        @Override
        public ConnectionProtocol id() {
            return ConnectionProtocol.PLAY;
        }

        @Override
        public PacketFlow flow() {
            return PacketFlow.CLIENTBOUND;
        }

        @Override
        public StreamCodec<ByteBuf, Packet<? super ClientGamePacketListener>> codec() {
            return StreamCodec.of(this::encode, this::decode);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void encode(ByteBuf buf, Packet<? super ClientGamePacketListener> packet) {
            for (int id = 0; id < CLIENTBOUND_PACKETS.size(); id++) {
                Entry<?> entry = CLIENTBOUND_PACKETS.get(id);
                if (entry.type().equals(packet.type())) {
                    RegistryFriendlyByteBuf out = decorator.apply(buf);
                    out.writeVarInt(id);
                    ((StreamCodec) entry.codec()).encode(out, packet);
                    return;
                }
            }
            throw new IllegalArgumentException("Can't serialize unregistered packet " + packet.type());
        }

        private Packet<? super ClientGamePacketListener> decode(ByteBuf buf) {
            RegistryFriendlyByteBuf in = decorator.apply(buf);
            int id = in.readVarInt();
            if (id < 0 || id >= CLIENTBOUND_PACKETS.size()) {
                throw new IllegalStateException("Unknown packet id " + id);
            }
            return CLIENTBOUND_PACKETS.get(id).codec().decode(in);
        }
    }
}
