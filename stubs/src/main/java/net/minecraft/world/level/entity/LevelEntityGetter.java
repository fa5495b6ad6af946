// Stand-in for Minecraft's LevelEntityGetter: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.entity;

public interface LevelEntityGetter<T> {
}
