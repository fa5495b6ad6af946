// Stand-in for Minecraft's SpriteContents: the game is the host and is not rebuilt here; only the members this mod
// calls. A sprite's name and its image (no animation).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents {
    private final ResourceLocation name;
    private final NativeImage originalImage;

    public SpriteContents(ResourceLocation name, NativeImage originalImage) {
        this.name = name;
        this.originalImage = originalImage;
    }

    public ResourceLocation name() {
        return name;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }
}
