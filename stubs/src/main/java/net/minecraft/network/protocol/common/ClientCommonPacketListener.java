// Stand-in for Minecraft's ClientCommonPacketListener: the game is the host and is not rebuilt here; only the members
// this mod calls. The client's end of a connection, in any phase.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.PacketFlow;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public interface ClientCommonPacketListener extends ICommonPacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    /** As NeoForge does: a mod payload goes to the handler registered for it. */
    default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handleModdedPayload(this, packet.payload());
    }
}
