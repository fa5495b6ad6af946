// Stand-in for Minecraft's ServerGamePacketListenerImpl: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.server.network;

import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerPlayerConnection {
    public final ServerPlayer player;
    private int awaitingTeleport;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    @Override
    public ServerPlayer getPlayer() {
        return player;
    }

    /** Puts the player at the position and sends it the position packet, whose id the client confirms. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        send(new ClientboundPlayerPositionPacket(x, y, z, yRot, xRot, ++awaitingTeleport));
    }
}
