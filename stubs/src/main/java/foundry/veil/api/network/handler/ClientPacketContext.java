// Stand-in for Veil's ClientPacketContext: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.network.handler;

import net.minecraft.client.player.LocalPlayer;

public interface ClientPacketContext extends PacketContext {
    @Override
    LocalPlayer player();
}
