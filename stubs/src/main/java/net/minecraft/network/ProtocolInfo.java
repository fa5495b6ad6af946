// Stand-in for Minecraft's ProtocolInfo: the game is the host and is not rebuilt here; only the members this mod calls.
// A phase and direction of the game protocol with the codec of its packets; Unbound is the template that still
// needs the buffer decorator (registries and connection type) before it can encode.
package net.minecraft.network;

import java.util.function.Function;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public interface ProtocolInfo<T extends PacketListener> {
    ConnectionProtocol id();

    PacketFlow flow();

    StreamCodec<ByteBuf, Packet<? super T>> codec();

    interface Unbound<T extends PacketListener, B extends ByteBuf> {
        ProtocolInfo<T> bind(Function<ByteBuf, B> decorator);

        ConnectionProtocol id();

        PacketFlow flow();
    }
}
