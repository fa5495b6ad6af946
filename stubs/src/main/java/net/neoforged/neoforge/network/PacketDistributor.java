// Stand-in for NeoForge's PacketDistributor: the loader is the host and is not rebuilt here; only the members this mod
// calls. Sends go through the in-process connection (NetworkRegistry); with none, nothing is sent.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ServerCommonPacketListener connection = NetworkRegistry.connectionOf(player);
        if (connection == null) {
            return;
        }
        connection.send(payload);
        for (CustomPacketPayload more : payloads) {
            connection.send(more);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        ClientCommonPacketListener connection = NetworkRegistry.localClient();
        if (connection == null) {
            return;
        }
        connection.send(payload);
        for (CustomPacketPayload more : payloads) {
            connection.send(more);
        }
    }
}
