// Stand-in for Minecraft's LevelChunk: the game is the host and is not rebuilt here; a loaded chunk of a level.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** The block entities of this chunk's blocks, by position. */
    public java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> getBlockEntities() {
        java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.entity.BlockEntity> found = new java.util.HashMap<>();
        for (net.minecraft.core.BlockPos pos : nonAirStates().keySet()) {
            net.minecraft.world.level.block.entity.BlockEntity entity = level.getBlockEntity(pos);
            if (entity != null) {
                found.put(pos, entity);
            }
        }
        return found;
    }

    /**
     * Takes the block states of the server's chunk data, section by section (as {@link LevelChunkSection#read}); the
     * heightmaps are computed here from the blocks, and block entities are not carried.
     */
    public void replaceWithPacketData(net.minecraft.network.FriendlyByteBuf buf, net.minecraft.nbt.CompoundTag heightmaps,
        java.util.function.Consumer<net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData.BlockEntityTagOutput> blockEntities) {
        nonAirStates().clear();
        for (int index = 0; index < 24; index++) {
            LevelChunkSection section = new LevelChunkSection(new PalettedContainer<>(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()));
            section.read(buf);
            int minY = getSectionYFromSectionIndex(index) << 4;
            for (int i = 0; i < 4096; i++) {
                net.minecraft.world.level.block.state.BlockState state = section.getBlockState(i & 15, i >> 8, (i >> 4) & 15);
                if (!state.isAir()) {
                    nonAirStates().put(new net.minecraft.core.BlockPos(
                        chunkPos.getMinBlockX() + (i & 15), minY + (i >> 8), chunkPos.getMinBlockZ() + ((i >> 4) & 15)), state);
                }
            }
        }
    }

    /** Biomes are not kept here: the server's biome data is taken and set nowhere. */
    public void replaceBiomes(net.minecraft.network.FriendlyByteBuf buf) {
    }

    /** Every level here has the overworld's height: y -64 up to 320, 24 sections. */
    public int getMinBuildHeight() {
        return -64;
    }

    public int getSectionYFromSectionIndex(int index) {
        return (getMinBuildHeight() >> 4) + index;
    }

    /** The chunk's 24 sections, bottom first, each holding its block states. */
    public LevelChunkSection[] getSections() {
        // New sections on each call, so writes to them never reach the chunk, unlike the game's
        // stored sections.
        LevelChunkSection[] sections = new LevelChunkSection[24];
        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LevelChunkSection(new PalettedContainer<>(net.minecraft.world.level.block.Blocks.AIR.defaultBlockState()));
        }
        for (java.util.Map.Entry<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> entry : nonAirStates().entrySet()) {
            net.minecraft.core.BlockPos pos = entry.getKey();
            int index = (pos.getY() >> 4) - (getMinBuildHeight() >> 4);
            if (index >= 0 && index < sections.length) {
                sections[index].getStates().set(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, entry.getValue());
            }
        }
        return sections;
    }

    /** One above the highest block that is not air in the column (x, z in the chunk), or the build floor. */
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        // The type is ignored here; the game reads that type's heightmap, whose rules skip some
        // blocks.
        int height = getMinBuildHeight();
        for (net.minecraft.core.BlockPos pos : nonAirStates().keySet()) {
            if ((pos.getX() & 15) == x && (pos.getZ() & 15) == z) {
                height = Math.max(height, pos.getY() + 1);
            }
        }
        return height;
    }
}
