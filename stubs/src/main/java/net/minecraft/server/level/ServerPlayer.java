// Stand-in for Minecraft's ServerPlayer: the game is the host and is not rebuilt here; only the members this mod calls.
// There is no client connection: what would be sent to the player is not sent.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    /** Moves the player, into another level when {@code level} is not its own (the player object stays the same). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level == level()) {
            moveTo(x, y, z, yRot, xRot);
            return;
        }
        ServerLevel from = serverLevel();
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        level.addDuringTeleport(this);
    }
}
