// Stand-in for Minecraft's PacketListener: the game is the host and is not rebuilt here; only the members this mod calls.
// One end of a connection: which way its packets flow and in which phase it is.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

public interface PacketListener {
    PacketFlow flow();

    ConnectionProtocol protocol();
}
