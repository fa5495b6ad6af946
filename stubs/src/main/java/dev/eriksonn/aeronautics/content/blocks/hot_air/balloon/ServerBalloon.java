// Stand-in for Create Aeronautics' ServerBalloon: the mod is not served by any registry here; only the members this mod calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon;

import java.util.List;

import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import net.minecraft.core.BlockPos;

public class ServerBalloon extends Balloon {
    public final BoundingBox3ic bounds;
    public final List<LiftingGasHolder> gas;

    public ServerBalloon(BlockPos controllerPos, BoundingBox3ic bounds, List<LiftingGasHolder> gas) {
        super(controllerPos);
        this.bounds = bounds;
        this.gas = gas;
    }
}
