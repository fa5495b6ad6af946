// Stand-in for Minecraft's ClientPacketListener (the client's connection in play): the game is the host and is not
// rebuilt here; sends go through the in-process connection (NetworkRegistry).
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.Packet;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    public void send(Packet<?> packet) {
        var local = NetworkRegistry.localClient();
        if (local != null) {
            NetworkRegistry.send(local, packet);
        }
    }
}
