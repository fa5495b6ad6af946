// Stand-in for Veil's VeilPacketManager: the mod is not served by any registry here; only the members this mod calls.
package foundry.veil.api.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public final class VeilPacketManager {
    private VeilPacketManager() {
    }

    /** A sink that sends to one player. */
    public static PacketSink player(ServerPlayer player) {
        return packet -> player.connection.send(packet);
    }

    @FunctionalInterface
    public interface PacketSink {
        void sendPacket(Packet<?> packet);
    }
}
