// Stand-in for Sable's SubLevelSerializer: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.storage.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.PlotChunkHolder;
import dev.ryanhcode.sable.util.SableNBTUtils;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A ship as NBT: {@code uuid}, {@code pose}, {@code world_bounds} and {@code plot} (its grid
 * coordinates relative to the container origin, {@code plot_x}/{@code plot_z}, and its
 * {@code chunks} keyed by plot-local chunk, each with {@code sections} keyed by section index
 * from the level floor, holding pairs of section-local index and block state, and its
 * {@code block_entities}, each saved by the game with its position).
 */
public final class SubLevelSerializer {
    /** Block states by id; NBT has no block registry here, so states are kept for the game's run. */
    private static final List<BlockState> PALETTE = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();

    private SubLevelSerializer() {
    }

    public static SubLevelData toData(ServerSubLevel subLevel, List<? extends Entity> entities) {
        ServerLevel level = subLevel.getLevel();
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        CompoundTag plot = new CompoundTag();
        plot.putInt("plot_x", subLevel.getPlot().plotPos.x - container.getOrigin().x);
        plot.putInt("plot_z", subLevel.getPlot().plotPos.z - container.getOrigin().y);
        CompoundTag chunks = new CompoundTag();
        for (PlotChunkHolder holder : subLevel.getPlot().getLoadedChunks()) {
            LevelChunk chunk = holder.getChunk();
            CompoundTag sections = new CompoundTag();
            LevelChunkSection[] chunkSections = chunk.getSections();
            for (int s = 0; s < chunkSections.length; s++) {
                LevelChunkSection section = chunkSections[s];
                if (section.hasOnlyAir()) continue;
                List<Integer> pairs = new ArrayList<>();
                for (int i = 0; i < 4096; i++) {
                    BlockState state = section.getBlockState(i & 15, i >> 8, (i >> 4) & 15);
                    if (!state.isAir()) {
                        pairs.add(i);
                        pairs.add(IDS.computeIfAbsent(state, st -> { PALETTE.add(st); return PALETTE.size() - 1; }));
                    }
                }
                CompoundTag sectionTag = new CompoundTag();
                sectionTag.putIntArray("blocks", pairs.stream().mapToInt(Integer::intValue).toArray());
                sections.put(String.valueOf(s), sectionTag);
            }
            CompoundTag chunkTag = new CompoundTag();
            chunkTag.put("sections", sections);
            ListTag blockEntities = new ListTag();
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                blockEntities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
            }
            chunkTag.put("block_entities", blockEntities);
            ChunkPos local = subLevel.getPlot().toLocal(holder.getPos());
            chunks.put(String.valueOf(ChunkPos.asLong(local.x, local.z)), chunkTag);
        }
        plot.put("chunks", chunks);
        CompoundTag full = new CompoundTag();
        full.putUUID("uuid", subLevel.getUniqueId());
        full.put("pose", SableNBTUtils.writePose3d(subLevel.logicalPose()));
        full.put("world_bounds", SableNBTUtils.writeBoundingBox(subLevel.boundingBox()));
        full.put("plot", plot);
        return new SubLevelData(subLevel.getUniqueId(), full);
    }

    /** Null when the tag is not a saved ship. */
    public static SubLevelData fromData(CompoundTag tag) {
        if (!tag.hasUUID("uuid") || !tag.contains("pose") || !tag.contains("plot")) {
            return null;
        }
        return new SubLevelData(tag.getUUID("uuid"), tag);
    }

    /** Places the ship's blocks and block entities in its plot and adds it; null when its plot is taken. */
    public static ServerSubLevel fullyLoad(ServerLevel level, SubLevelData data) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        CompoundTag plotTag = data.fullTag().getCompound("plot");
        int plotX = plotTag.getInt("plot_x"), plotZ = plotTag.getInt("plot_z");
        int side = 1 << container.getLogSideLength();
        if (plotX < 0 || plotZ < 0 || plotX >= side || plotZ >= side
            || container.getOccupancy().get(container.getIndex(plotX, plotZ)) || container.getSubLevel(data.uuid()) != null) {
            return null;
        }
        ServerSubLevel subLevel = container.allocateSubLevel(data.uuid(), plotX, plotZ,
            SableNBTUtils.readPose3d(data.fullTag().getCompound("pose")));
        ChunkPos min = subLevel.getPlot().getChunkMin();
        CompoundTag chunks = plotTag.getCompound("chunks");
        for (String key : chunks.getAllKeys()) {
            long local = Long.parseLong(key);
            ChunkPos pos = new ChunkPos(min.x + ChunkPos.getX(local), min.z + ChunkPos.getZ(local));
            LevelChunk chunk = (LevelChunk) level.getChunk(pos.x, pos.z, ChunkStatus.FULL, true);
            CompoundTag sections = chunks.getCompound(key).getCompound("sections");
            for (String sKey : sections.getAllKeys()) {
                int baseY = level.getMinBuildHeight() + (Integer.parseInt(sKey) << 4);
                int[] pairs = sections.getCompound(sKey).getIntArray("blocks");
                for (int i = 0; i + 1 < pairs.length; i += 2) {
                    int at = pairs[i];
                    level.setBlock(new BlockPos((pos.x << 4) + (at & 15), baseY + (at >> 8), (pos.z << 4) + ((at >> 4) & 15)),
                        PALETTE.get(pairs[i + 1]), 18);
                }
            }
            ListTag blockEntities = chunks.getCompound(key).getList("block_entities", Tag.TAG_COMPOUND);
            for (int i = 0; i < blockEntities.size(); i++) {
                CompoundTag tag = blockEntities.getCompound(i);
                BlockEntity blockEntity = level.getBlockEntity(new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")));
                if (blockEntity != null) {
                    blockEntity.loadWithComponents(tag, level.registryAccess());
                }
            }
            subLevel.getPlot().addChunkHolder(subLevel.getPlot().toLocal(pos),
                PlotChunkHolder.create(level, pos, subLevel.getPlot().getLightEngine(), chunk), true);
        }
        return subLevel;
    }
}
