// Stand-in for Minecraft's ClientGamePacketListener: the game is the host and is not rebuilt here; only the members
// this mod calls. The client's end of a connection in play; the game's client implements one handler per packet.
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

public interface ClientGamePacketListener extends ClientCommonPacketListener {
    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.PLAY;
    }

    void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

    void handleMovePlayer(ClientboundPlayerPositionPacket packet);
}
