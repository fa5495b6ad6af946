// Stand-in for Minecraft's SpriteSource: the game is the host and is not rebuilt here; only the members this mod calls
// or implements. One entry of an atlas file: adds sprites to the atlas being loaded.
package net.minecraft.client.renderer.texture.atlas;

import java.util.function.Function;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public interface SpriteSource {
    FileToIdConverter TEXTURE_ID_CONVERTER = new FileToIdConverter("textures", ".png");

    void run(ResourceManager resourceManager, Output output);

    SpriteSourceType type();

    interface SpriteSupplier extends Function<SpriteResourceLoader, SpriteContents> {
    }

    interface Output {
        void add(ResourceLocation id, SpriteSupplier sprite);
    }
}
