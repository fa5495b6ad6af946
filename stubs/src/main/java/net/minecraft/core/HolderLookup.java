// Stand-in for Minecraft's HolderLookup: the game is the host and is not rebuilt here; only the type this mod names
// (the registries handed to block entities' save and load).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
