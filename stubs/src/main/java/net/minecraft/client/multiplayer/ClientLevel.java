// Stand-in for Minecraft's client level: the game is the host and is not rebuilt here.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
