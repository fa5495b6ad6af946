// Stand-in for Minecraft's BlockModelShaper: the game is the host and is not rebuilt here; only the members this mod
// calls. A block state's model location: the block's id and its property values by name, as "name=value,...".
package net.minecraft.client.renderer.block;

import java.util.Comparator;
import java.util.stream.Collectors;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.block.state.BlockState;

public class BlockModelShaper {
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        String variant = state.getValues().entrySet().stream()
            .sorted(Comparator.comparing(e -> e.getKey().getName()))
            .map(e -> e.getKey().getName() + "=" + (e.getValue() instanceof StringRepresentable s ? s.getSerializedName() : e.getValue().toString()))
            .collect(Collectors.joining(","));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant);
    }
}
