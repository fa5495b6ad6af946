// Stand-in for Minecraft's PrioritizeChunkUpdates: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.client;

public enum PrioritizeChunkUpdates {
    NONE, PLAYER_AFFECTED, NEARBY
}
