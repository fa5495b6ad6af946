// Stand-in for Minecraft's LevelChunkSection: the game is the host and is not rebuilt here; the block states of one
// 16-block-high section.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final PalettedContainer<BlockState> states;

    public LevelChunkSection(PalettedContainer<BlockState> states) {
        this.states = states;
    }

    public boolean hasOnlyAir() {
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    if (!states.get(x, y, z).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return states.get(x, y, z);
    }

    public PalettedContainer<BlockState> getStates() {
        return states;
    }

    /** As the game sends a section: the count of blocks that are not air, then (here plainly) the 4096 state ids. */
    public void write(net.minecraft.network.FriendlyByteBuf buf) {
        short count = 0;
        for (int i = 0; i < 4096; i++) {
            count += states.get(i & 15, i >> 8, (i >> 4) & 15).isAir() ? 0 : 1;
        }
        buf.writeShort(count);
        // No ids follow a zero count and no biomes follow at all; the game's section sends both.
        for (int i = 0; count > 0 && i < 4096; i++) {
            buf.writeVarInt(net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY.getId(states.get(i & 15, i >> 8, (i >> 4) & 15)));
        }
    }

    /** Reads what {@link #write} wrote into this section's states. */
    public void read(net.minecraft.network.FriendlyByteBuf buf) {
        short count = buf.readShort();
        for (int i = 0; count > 0 && i < 4096; i++) {
            states.set(i & 15, i >> 8, (i >> 4) & 15, net.minecraft.world.level.block.Block.BLOCK_STATE_REGISTRY.byId(buf.readVarInt()));
        }
    }
}
