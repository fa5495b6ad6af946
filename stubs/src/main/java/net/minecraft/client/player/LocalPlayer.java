// Stand-in for Minecraft's LocalPlayer: the game is the host and is not rebuilt here; the client's own player, an
// entity of a client level.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, String name) {
        super(level, name);
    }

    @Override
    public ClientLevel level() {
        return (ClientLevel) super.level();
    }
}
