// Stand-in for Minecraft's NBT tag: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.nbt;

public interface Tag {
    int TAG_INT = 3;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
    int TAG_INT_ARRAY = 11;

    Tag copy();
}
