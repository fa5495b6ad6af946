// Stand-in for Minecraft's Fluids: the game is the host and is not rebuilt here; only the fluids this mod names.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = new Fluid(Set.of());
    public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA));
}
