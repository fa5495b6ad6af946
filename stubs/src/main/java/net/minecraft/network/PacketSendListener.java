// Stand-in for Minecraft's PacketSendListener: the game is the host and is not rebuilt here; the mod only names the
// type (a parameter of a method it overrides), so it has no members here.
package net.minecraft.network;

public interface PacketSendListener {
}
