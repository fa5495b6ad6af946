// Stand-in for Create Simulated's SwivelBearingBlockEntity: the mod is not served by any registry here; only the members
// this mod calls. A bearing joined to a plate on its rotor ship.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

import java.util.UUID;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class SwivelBearingBlockEntity extends SmartBlockEntity {
    public boolean assembleNextTick;
    private BlockPos platePos;
    private UUID subLevelID;
    private boolean plateAssociated;

    public SwivelBearingBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    @Override
    public void addBehaviours(java.util.List<com.simibubi.create.foundation.blockEntity.behaviour.BlockEntityBehaviour> behaviours) {
    }

    /** Whether the bearing has its rotor ship. */
    public boolean isAssembled() {
        return subLevelID != null;
    }

    public BlockPos getPlatePos() {
        return platePos;
    }

    public void setPlatePos(BlockPos platePos) {
        this.platePos = platePos;
        plateAssociated = false;
    }

    /** The rotor ship's id, or null before assembly. */
    public UUID getSubLevelID() {
        return subLevelID;
    }

    /** Re-joins the plate at its position to this bearing. */
    public void associatePlateWithParent() {
        plateAssociated = platePos != null;
    }
}
