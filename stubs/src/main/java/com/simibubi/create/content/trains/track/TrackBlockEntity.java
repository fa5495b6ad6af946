// Stand-in for Create's TrackBlockEntity: the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.trains.track;

import net.createmod.catnip.data.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class TrackBlockEntity extends BlockEntity {
    /** For a portal end: the dimension and position of the track it is bound to on the far side. */
    public Pair<ResourceKey<Level>, BlockPos> boundLocation;

    public TrackBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    public void bind(ResourceKey<Level> boundDimension, BlockPos boundPos) {
        boundLocation = Pair.of(boundDimension, boundPos);
        setChanged();
    }
}
