// Stand-in for Iris's WorldRenderingSettings: the mod is not served by any registry here; holds the block-state ids of
// the loaded shader pack (null when none is loaded).
package net.irisshaders.iris.shaderpack.materialmap;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.world.level.block.state.BlockState;

public class WorldRenderingSettings {
    public static final WorldRenderingSettings INSTANCE = new WorldRenderingSettings();
    private Object2IntMap<BlockState> blockStateIds;

    public Object2IntMap<BlockState> getBlockStateIds() {
        return blockStateIds;
    }
}
