// Stand-in for Minecraft's Heightmap: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        /** The highest block that is not air. */
        WORLD_SURFACE
    }
}
