// Stand-in for Create Aeronautics' SavedBalloon (a balloon kept while its chunks are unloaded): the mod is not served by any registry here; only the members this mod calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map;

import java.util.List;

import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.core.BlockPos;

public record SavedBalloon(BoundingBox3ic bounds, BlockPos controllerPos, List<LiftingGasHolder> gasData) {
}
