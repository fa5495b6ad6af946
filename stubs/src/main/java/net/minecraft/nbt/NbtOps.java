// Stand-in for Minecraft's NbtOps: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();
}
