// Stand-in for Minecraft's StringRepresentable: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
