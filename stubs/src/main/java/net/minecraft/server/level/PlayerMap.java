// Stand-in for Minecraft's PlayerMap: the players a chunk map tracks chunks for.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PlayerMap {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();

    /**
     * This stub cannot add players, so the set is always empty.
     */
    public Set<ServerPlayer> getAllPlayers() {
        return Set.copyOf(players);
    }
}
