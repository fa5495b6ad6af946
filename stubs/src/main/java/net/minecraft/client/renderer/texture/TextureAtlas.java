// Stand-in for Minecraft's TextureAtlas: the game is the host and is not rebuilt here; only the members this mod calls.
// The sprites stitched into the atlas by name; nothing is stitched here (no resources are loaded), so a lookup gives the
// missing sprite, as the game's does for an unknown name.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();
    private final TextureAtlasSprite missing = new TextureAtlasSprite(
        new SpriteContents(MissingTextureAtlasSprite.getLocation(), null), 0, 1, 0, 1);

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return texturesByName.getOrDefault(name, missing);
    }
}
