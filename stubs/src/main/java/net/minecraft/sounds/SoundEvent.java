// Stand-in for Minecraft's SoundEvent: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public record SoundEvent(ResourceLocation location) {
}
