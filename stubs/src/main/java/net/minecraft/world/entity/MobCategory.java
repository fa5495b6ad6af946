// Stand-in for Minecraft's MobCategory: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
