// Stand-in for Catnip's NetworkHelper: the mod is not served by any registry here; only the members this mod calls. Sends through NeoForge's packet distributor, as catnip does.
package net.createmod.catnip.platform.services;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public class NetworkHelper {
    public void sendToClient(ServerPlayer player, CustomPacketPayload packet) {
        PacketDistributor.sendToPlayer(player, packet);
    }
}
