// Stand-in for NeoForge's ICommonPacketListener: the loader is the host and is not rebuilt here; only the members this
// mod calls. Either end of a connection; what it sends goes to the other end of the in-process connection that
// NetworkRegistry keeps, or nowhere when it has none.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public interface ICommonPacketListener extends PacketListener {
    default void send(Packet<?> packet) {
        NetworkRegistry.send(this, packet);
    }

    default void send(CustomPacketPayload payload) {
        NetworkRegistry.send(this, payload);
    }

    default ConnectionType getConnectionType() {
        // Always NEOFORGE in this stub; NeoForge reports the connection's own type.
        return ConnectionType.NEOFORGE;
    }
}
