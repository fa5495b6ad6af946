// Stand-in for Sable's LevelPlot (the square of chunks a ship's blocks live in): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.plot;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.api.block.BlockEntitySubLevelActor;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.SubLevel;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public abstract class LevelPlot {
    /** Plot-grid coordinates (the container origin included). */
    public final ChunkPos plotPos;
    protected final Level level;
    private final int logSize;
    /** Holders by plot-local chunk, z-major. */
    private final PlotChunkHolder[] chunks;
    private final List<PlotChunkHolder> loadedChunks = new ArrayList<>();
    private final Object2ObjectOpenHashMap<BlockPos, BlockEntitySubLevelActor> blockEntityActors = new Object2ObjectOpenHashMap<>();
    private final LightEngine lightEngine = new LightEngine();
    private SubLevel subLevel;

    protected LevelPlot(Level level, ChunkPos plotPos, int logSize) {
        this.level = level;
        this.plotPos = plotPos;
        this.logSize = logSize;
        this.chunks = new PlotChunkHolder[1 << (2 * logSize)];
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public void setSubLevel(SubLevel subLevel) {
        this.subLevel = subLevel;
    }

    public ChunkPos getChunkMin() {
        return new ChunkPos(plotPos.x << logSize, plotPos.z << logSize);
    }

    public ChunkPos getChunkMax() {
        return new ChunkPos(((plotPos.x + 1) << logSize) - 1, ((plotPos.z + 1) << logSize) - 1);
    }

    public ChunkPos toLocal(ChunkPos global) {
        return new ChunkPos(global.x - (plotPos.x << logSize), global.z - (plotPos.z << logSize));
    }

    public PlotChunkHolder getChunkHolder(ChunkPos local) {
        return chunks[local.x + (local.z << logSize)];
    }

    public void addChunkHolder(ChunkPos local, PlotChunkHolder holder, boolean initial) {
        chunks[local.x + (local.z << logSize)] = holder;
        loadedChunks.add(holder);
    }

    public List<PlotChunkHolder> getLoadedChunks() {
        return loadedChunks;
    }

    public LightEngine getLightEngine() {
        return lightEngine;
    }

    /** The bounds of the non-air blocks in the loaded chunks, or {@link BoundingBox3i#EMPTY}. */
    public BoundingBox3ic getBoundingBox() {
        BoundingBox3i box = null;
        for (PlotChunkHolder holder : loadedChunks) {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] chunkSections = chunk.getSections();
            for (int s = 0; s < chunkSections.length; s++) {
                LevelChunkSection section = chunkSections[s];
                if (section.hasOnlyAir()) {
                    continue;
                }
                int baseY = level.getMinBuildHeight() + (s << 4);
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    if (section.getBlockState(x, y, z).isAir()) {
                        continue;
                    }
                    int bx = (chunk.getPos().x << 4) + x, by = baseY + y, bz = (chunk.getPos().z << 4) + z;
                    if (box == null) {
                        box = new BoundingBox3i(bx, by, bz, bx, by, bz);
                    } else {
                        box.minX = Math.min(box.minX, bx); box.minY = Math.min(box.minY, by); box.minZ = Math.min(box.minZ, bz);
                        box.maxX = Math.max(box.maxX, bx); box.maxY = Math.max(box.maxY, by); box.maxZ = Math.max(box.maxZ, bz);
                    }
                }
            }
        }
        return box == null ? BoundingBox3i.EMPTY : box;
    }

    /** Non-air blocks in the loaded chunks. */
    public int countBlocks() {
        int count = 0;
        for (PlotChunkHolder holder : loadedChunks) {
            LevelChunk chunk = holder.getChunk();
            LevelChunkSection[] chunkSections = chunk.getSections();
            for (int s = 0; s < chunkSections.length; s++) {
                LevelChunkSection section = chunkSections[s];
                if (!section.hasOnlyAir()) {
                    for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                        if (!section.getBlockState(x, y, z).isAir()) count++;
                    }
                }
            }
        }
        return count;
    }

    /** The light of a plot; nothing is lit here. */
    public static final class LightEngine {
    }
}
