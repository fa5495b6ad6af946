// Stand-in for Create Aeronautics' HotAirBurnerBlockEntity: the mod is not served by any registry here; only the members this mod calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.hot_air_burner;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class HotAirBurnerBlockEntity extends BlockEntity {
    public HotAirBurnerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
