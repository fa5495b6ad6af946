// Stand-in for Minecraft's EntityDataSerializer: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
