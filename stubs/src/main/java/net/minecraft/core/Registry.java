// Stand-in for Minecraft's Registry: the game is the host and is not rebuilt here; ids to values
// and back, only the members this mod and the host call.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    @Nullable
    ResourceLocation getKey(T value);

    @Nullable
    T get(ResourceLocation id);

    Set<ResourceLocation> keySet();
}
