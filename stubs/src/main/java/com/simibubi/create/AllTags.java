// Stand-in for Create's AllTags: the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create;

import com.simibubi.create.content.trains.track.TrackBlock;

import net.minecraft.world.level.block.state.BlockState;

public class AllTags {
    public enum AllBlockTags {
        /** Create's track blocks. */
        TRACKS;

        /**
         * This stub tests for the track block class rather than the block tag, unlike Create,
         * which checks the tag, so a datapack's changes to the tag have no effect here.
         */
        public boolean matches(BlockState state) {
            return state.getBlock() instanceof TrackBlock;
        }
    }
}
