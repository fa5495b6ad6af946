// Stand-in for Minecraft's ServerPlayer: the game is the host and is not rebuilt here; only the members this mod calls.
// There is no client connection: what would be sent to the player is kept by its connection.
package net.minecraft.server.level;

import net.minecraft.network.protocol.game.ClientboundRespawnPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void setServerLevel(ServerLevel level) {
        setLevel(level);
    }

    /**
     * Moves the player (the object stays the same) and sends it its position. Into another level it goes as the
     * game's changeDimension does: NeoForge's travel event first, which can cancel it, then a respawn for the client.
     */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level == level()) {
            connection.teleport(x, y, z, yRot, xRot);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.dimension())).isCanceled()) {
            return;
        }
        // Only respawn and position packets go out; the game also resends abilities, level info
        // and effects.
        connection.send(new ClientboundRespawnPacket(level.dimension()));
        ServerLevel from = serverLevel();
        from.removePlayerImmediately(this, RemovalReason.CHANGED_DIMENSION);
        unsetRemoved();
        setServerLevel(level);
        connection.teleport(x, y, z, yRot, xRot);
        level.addDuringTeleport(this);
    }
}
