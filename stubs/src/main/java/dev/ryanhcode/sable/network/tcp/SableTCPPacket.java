// Stand-in for Sable's SableTCPPacket (a Sable payload that a client applies to its level): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.network.tcp;

import foundry.veil.api.network.handler.PacketContext;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public interface SableTCPPacket extends CustomPacketPayload {
    void handle(PacketContext context);

    static <T extends CustomPacketPayload> Type<T> type(String path) {
        return new Type<>(ResourceLocation.fromNamespaceAndPath("sable", path));
    }
}
