// Stand-in for Minecraft's PlayerList: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    /**
     * Fixed at 10 here; the game takes it from the server's settings.
     */
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** The players of all levels. */
    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            players.addAll(level.players());
        }
        return players;
    }

    /** The online player with this UUID, or null. */
    public ServerPlayer getPlayer(java.util.UUID id) {
        for (ServerPlayer player : getPlayers()) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    private int simulationDistance = 10;

    public int getSimulationDistance() {
        return simulationDistance;
    }
}
