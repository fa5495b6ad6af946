// Stand-in for Minecraft's NBT tag: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
