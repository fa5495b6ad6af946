// Stand-in for Create Simulated's LaserPointerBlockEntity: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.lasers.laser_pointer;

import dev.simulated_team.simulated.content.blocks.lasers.AbstractLaserBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class LaserPointerBlockEntity extends AbstractLaserBlockEntity {
    public LaserPointerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
