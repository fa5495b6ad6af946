// Stand-in for Minecraft's RegistryAccess: the registries a level and its network buffers use;
// only handed on by this mod.
package net.minecraft.core;

public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {
    };
}
