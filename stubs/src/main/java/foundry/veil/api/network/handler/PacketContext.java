// Stand-in for Veil's PacketContext: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.network.handler;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface PacketContext {
    Player player();

    Level level();
}
