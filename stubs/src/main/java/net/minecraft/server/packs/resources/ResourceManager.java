// Stand-in for Minecraft's ResourceManager: the game is the host and is not rebuilt here; only the members this mod
// calls. The resources of the loaded packs by path.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);
}
