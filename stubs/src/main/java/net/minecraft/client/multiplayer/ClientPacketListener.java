// Stand-in for Minecraft's ClientPacketListener (the client's connection in play): the game is the host and is not
// rebuilt here; sends go through the in-process connection (NetworkRegistry). As in the game, its handlers write into
// its own level, not into Minecraft.level.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener implements ClientGamePacketListener {
    /** The game sets it when it handles the login and each respawn; here the connection starts in the client's level. */
    private ClientLevel level = Minecraft.getInstance().level;

    public void send(Packet<?> packet) {
        NetworkRegistry.send(this, packet);
    }

    /** The riders of the vehicle, both looked up in this connection's level, become those the packet names. */
    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        Entity vehicle = level.getEntity(packet.getVehicle());
        if (vehicle == null) {
            return;
        }
        vehicle.getPassengers().forEach(Entity::stopRiding);
        for (int id : packet.getPassengers()) {
            Entity passenger = level.getEntity(id);
            if (passenger != null) {
                passenger.startRiding(vehicle, true);
            }
        }
    }

    /** The client's player is put where the server says. */
    @Override
    public void handleMovePlayer(ClientboundPlayerPositionPacket packet) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Unlike the game, relative flags are ignored and no teleport is confirmed to the server.
        player.moveTo(packet.getX(), packet.getY(), packet.getZ(), packet.getYRot(), packet.getXRot());
    }
}
