// Stand-in for Create Simulated's AbstractLaserBlockEntity: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.lasers;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractLaserBlockEntity extends BlockEntity {
    protected AbstractLaserBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
