// Stand-in for Minecraft's NbtAccounter: the game is the host and is not rebuilt here; only the members this mod calls. Nothing is counted here.
package net.minecraft.nbt;

public class NbtAccounter {
    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter();
    }
}
