// Stand-in for Minecraft's ServerCommonPacketListener: the game is the host and is not rebuilt here; only the members
// this mod calls. The server's end of a connection, in any phase.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public interface ServerCommonPacketListener extends ICommonPacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.SERVERBOUND;
    }
}
