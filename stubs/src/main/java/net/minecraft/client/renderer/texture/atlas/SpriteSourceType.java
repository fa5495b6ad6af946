// Stand-in for Minecraft's SpriteSourceType: the game is the host and is not rebuilt here; the codec an atlas entry of
// this type is read with.
package net.minecraft.client.renderer.texture.atlas;

import com.mojang.serialization.MapCodec;

public record SpriteSourceType(MapCodec<? extends SpriteSource> codec) {
}
