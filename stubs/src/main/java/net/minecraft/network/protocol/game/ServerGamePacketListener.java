// Stand-in for Minecraft's ServerGamePacketListener: the game is the host and is not rebuilt here; only the members
// this mod calls. The server's end of a connection in play.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;

public interface ServerGamePacketListener extends ServerCommonPacketListener {
    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.PLAY;
    }
}
