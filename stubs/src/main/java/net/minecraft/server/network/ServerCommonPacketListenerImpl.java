// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the game is the host and is not rebuilt here; only the members this mod calls. There is no client: sent packets are kept in order.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl {
    /** What was sent, oldest first. */
    public final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, PacketSendListener listener) {
        // The listener is ignored here; the game calls it once the packet is sent.
        sent.add(packet);
    }
}
