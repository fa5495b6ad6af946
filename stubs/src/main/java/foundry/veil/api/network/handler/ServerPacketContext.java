// Stand-in for Veil's ServerPacketContext: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.network.handler;

import net.minecraft.server.level.ServerPlayer;

public interface ServerPacketContext extends PacketContext {
    @Override
    ServerPlayer player();
}
