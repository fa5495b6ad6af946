// Stand-in for Minecraft's SpriteResourceLoader: the game is the host and is not rebuilt here; only the members this
// mod calls. Reads a texture file into sprite contents (null when it cannot be read).
package net.minecraft.client.renderer.texture.atlas;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface SpriteResourceLoader {
    @Nullable
    SpriteContents loadSprite(ResourceLocation id, Resource resource);
}
