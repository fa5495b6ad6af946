// Stand-in for Minecraft's ChunkHolder (a loaded chunk on the server, which sends its changes to the players that see
// it): the game is the host and is not rebuilt here; only named as a mixin target.
package net.minecraft.server.level;

public class ChunkHolder {
}
