// Stand-in for Minecraft's Position: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
