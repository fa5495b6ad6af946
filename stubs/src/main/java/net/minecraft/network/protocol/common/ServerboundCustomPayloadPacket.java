// Stand-in for Minecraft's ServerboundCustomPayloadPacket: the game is the host and is not rebuilt here; only the
// members this mod calls. Carries a mod payload to the server, where the handler registered for it gets it.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerCommonPacketListener> {
    public static final PacketType<ServerboundCustomPayloadPacket> TYPE =
        new PacketType<>(PacketFlow.SERVERBOUND, ResourceLocation.withDefaultNamespace("custom_payload"));

    @Override
    public PacketType<ServerboundCustomPayloadPacket> type() {
        return TYPE;
    }

    /**
     * This skips the listener, unlike Minecraft, which calls its handleCustomPayload.
     */
    @Override
    public void handle(ServerCommonPacketListener listener) {
        NetworkRegistry.handleModdedPayload(listener, payload);
    }
}
