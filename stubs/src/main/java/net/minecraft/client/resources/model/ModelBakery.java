// Stand-in for Minecraft's ModelBakery: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public class ModelBakery {
    /** The ten break-crack layers, one per stage of breaking. */
    public static final List<RenderType> DESTROY_TYPES = IntStream.range(0, 10)
        .mapToObj(i -> RenderType.crumbling(ResourceLocation.withDefaultNamespace("textures/block/destroy_stage_" + i + ".png")))
        .toList();
}
