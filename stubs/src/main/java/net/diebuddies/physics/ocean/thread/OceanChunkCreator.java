// Stand-in for Physics Mod's OceanChunkCreator: the mod is not served by any registry here; the block states of one
// section (or a single byte for an all-air one) and where it sits.
package net.diebuddies.physics.ocean.thread;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

public class OceanChunkCreator {
    public final PalettedContainer<BlockState> states;
    public final int x;
    public final int y;
    public final int z;

    public OceanChunkCreator(byte fill, int x, int y, int z) {
        this(null, x, y, z);
    }

    public OceanChunkCreator(PalettedContainer<BlockState> states, int x, int y, int z) {
        this.states = states;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
