// Stand-in for Create Aeronautics' BasePropellerBlockEntity: the mod is not served by any registry here; only the members this mod calls.
package dev.eriksonn.aeronautics.content.blocks.propeller.small;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BasePropellerBlockEntity extends BlockEntity {
    /** How fast the blades turn now. */
    public float rotationSpeed;

    public BasePropellerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }
}
