// Stand-in for Minecraft's DimensionType: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

public class DimensionType {
    private final ResourceLocation effectsLocation;

    public DimensionType(ResourceLocation effectsLocation) {
        this.effectsLocation = effectsLocation;
    }

    /** Which sky, fog and clouds the dimension has: minecraft:overworld, the_nether or the_end. */
    public ResourceLocation effectsLocation() {
        return effectsLocation;
    }

    /** How high above the floor portals and chorus fruit may reach: the full height, as every level here has the overworld's (384). */
    public int logicalHeight() {
        return 384;
    }
}
