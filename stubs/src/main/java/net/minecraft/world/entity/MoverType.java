// Stand-in for Minecraft's MoverType: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
