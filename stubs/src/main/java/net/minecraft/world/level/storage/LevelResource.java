// Stand-in for Minecraft's LevelResource: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
}
