// Stand-in for Minecraft's Packet: the game is the host and is not rebuilt here; only the members this mod calls.
// A packet names its type and, on the receiving end, hands itself to the listener's method for it.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    PacketType<? extends Packet<T>> type();

    void handle(T listener);
}
