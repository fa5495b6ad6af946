// Stand-in for Minecraft's ClientboundRespawnPacket: the game is the host and is not rebuilt here; only the members
// the stand-ins call. Tells the client that its player changed dimension: the game's client shows the loading screen
// and rebuilds its level. Here it carries only the dimension, and no client handles it.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public record ClientboundRespawnPacket(ResourceKey<Level> dimension) implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundRespawnPacket> TYPE =
        new PacketType<>(PacketFlow.CLIENTBOUND, ResourceLocation.withDefaultNamespace("respawn"));

    @Override
    public PacketType<ClientboundRespawnPacket> type() {
        return TYPE;
    }

    /**
     * Throws here, unlike Minecraft, which passes the packet to the listener's handleRespawn.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
        throw new UnsupportedOperationException("No client here rebuilds its level for a respawn");
    }
}
