// Stand-in for Minecraft's SoundEvents: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent GLASS_BREAK = new SoundEvent(ResourceLocation.withDefaultNamespace("block.glass.break"));
}
