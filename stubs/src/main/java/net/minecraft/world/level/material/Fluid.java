// Stand-in for Minecraft's Fluid: the game is the host and is not rebuilt here; a fluid and the tags it is in.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.TagKey;

public class Fluid {
    private final Set<TagKey<Fluid>> tags;
    private final FluidState defaultState = new FluidState(this);

    public Fluid(Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }
}
