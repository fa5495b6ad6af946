// Stand-in for Sable's SubLevelContainer (the ships of one level, by plot): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import dev.ryanhcode.sable.platform.SableEventPlatform;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.joml.Vector2i;

public abstract class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    /** Plot-grid coordinates of the first plot: far out, where no terrain is. */
    private static final int ORIGIN = 1600;

    private final Level level;
    private final Vector2i origin = new Vector2i(ORIGIN, ORIGIN);
    private final int logSideLength = 4;
    private final int logPlotSize = 6;
    private final BitSet occupancy = new BitSet();
    private final LevelPlot[] plots = new LevelPlot[1 << (2 * logSideLength)];
    protected final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new ArrayList<>();
    private final List<SubLevel> pendingRemovals = new ArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The container of a level; Sable gives every level one, made on first use. */
    public static SubLevelContainer getContainer(Level level) {
        if (level instanceof ServerLevel serverLevel) {
            return getContainer(serverLevel);
        }
        if (level instanceof ClientLevel clientLevel) {
            return getContainer(clientLevel);
        }
        return null;
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        return (ServerSubLevelContainer) containerOf(level, () -> new ServerSubLevelContainer(level));
    }

    public static ClientSubLevelContainer getContainer(ClientLevel level) {
        return (ClientSubLevelContainer) containerOf(level, () -> new ClientSubLevelContainer(level));
    }

    static SubLevelContainer containerOf(Level level, java.util.function.Supplier<SubLevelContainer> factory) {
        SubLevelContainer container = CONTAINERS.get(level);
        if (container == null) {
            container = factory.get();
            CONTAINERS.put(level, container);
            SableEventPlatform.INSTANCE.fireContainerReady(level, container);
        }
        return container;
    }

    public Level getLevel() {
        return level;
    }

    public Vector2i getOrigin() {
        return origin;
    }

    public int getLogSideLength() {
        return logSideLength;
    }

    /** Plot size, log2 of chunks. */
    public int getLogPlotSize() {
        return logPlotSize;
    }

    public BitSet getOccupancy() {
        return occupancy;
    }

    /** Index of a plot by its coordinates relative to the origin. */
    public int getIndex(int x, int z) {
        return x + (z << logSideLength);
    }

    public List<? extends SubLevel> getAllSubLevels() {
        return new ArrayList<>(subLevels.values());
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** The ship in the plot at these plot-grid coordinates. */
    public SubLevel getSubLevel(int plotX, int plotZ) {
        LevelPlot plot = plotAt(plotX - origin.x, plotZ - origin.y);
        return plot == null ? null : plot.getSubLevel();
    }

    public boolean inBounds(ChunkPos chunk) {
        return inBounds(chunk.x, chunk.z);
    }

    private boolean inBounds(int chunkX, int chunkZ) {
        int px = (chunkX >> logPlotSize) - origin.x, pz = (chunkZ >> logPlotSize) - origin.y;
        int side = 1 << logSideLength;
        return px >= 0 && pz >= 0 && px < side && pz < side;
    }

    public LevelPlot getPlot(ChunkPos chunk) {
        return getPlot(chunk.x, chunk.z);
    }

    /** The plot holding this chunk. */
    public LevelPlot getPlot(int chunkX, int chunkZ) {
        return inBounds(chunkX, chunkZ) ? plotAt((chunkX >> logPlotSize) - origin.x, (chunkZ >> logPlotSize) - origin.y) : null;
    }

    private LevelPlot plotAt(int x, int z) {
        int side = 1 << logSideLength;
        return x < 0 || z < 0 || x >= side || z >= side ? null : plots[getIndex(x, z)];
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    protected List<SubLevelObserver> observers() {
        return observers;
    }

    /** Takes the free plot at these relative coordinates for a new ship. */
    protected <P extends LevelPlot> P claimPlot(int x, int z, java.util.function.Function<ChunkPos, P> factory) {
        if (plotAt(x, z) != null) {
            throw new IllegalStateException("plot " + x + "," + z + " is taken");
        }
        P plot = factory.apply(new ChunkPos(origin.x + x, origin.y + z));
        plots[getIndex(x, z)] = plot;
        occupancy.set(getIndex(x, z));
        return plot;
    }

    protected void added(SubLevel subLevel) {
        subLevels.put(subLevel.getUniqueId(), subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) {
            observer.onSubLevelAdded(subLevel);
        }
    }

    /** Removes the ship and clears its plot. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.remove(subLevel.getUniqueId()) == null) {
            return;
        }
        subLevel.markRemoved();
        ChunkPos plotPos = subLevel.getPlot().plotPos;
        int index = getIndex(plotPos.x - origin.x, plotPos.z - origin.y);
        plots[index] = null;
        occupancy.clear(index);
        clearPlot(subLevel.getPlot());
        pendingRemovals.add(subLevel);
        for (SubLevelObserver observer : List.copyOf(observers)) {
            observer.onSubLevelRemoved(subLevel, reason);
        }
    }

    public void removeSubLevel(int plotX, int plotZ, SubLevelRemovalReason reason) {
        SubLevel subLevel = getSubLevel(plotX, plotZ);
        if (subLevel != null) {
            removeSubLevel(subLevel, reason);
        }
    }

    private void clearPlot(LevelPlot plot) {
        for (var holder : plot.getLoadedChunks()) {
            var chunk = holder.getChunk();
            ChunkPos pos = chunk.getPos();
            var chunkSections = chunk.getSections();
            for (int s = 0; s < chunkSections.length; s++) {
                if (chunkSections[s].hasOnlyAir()) continue;
                int baseY = level.getMinBuildHeight() + (s << 4);
                for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
                    net.minecraft.core.BlockPos p = new net.minecraft.core.BlockPos((pos.x << 4) + x, baseY + y, (pos.z << 4) + z);
                    if (!chunk.getBlockState(p).isAir()) {
                        level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 18);
                    }
                }
            }
        }
    }

    /** Drops the ships removed since the last call from the removal queue. */
    public void processSubLevelRemovals() {
        pendingRemovals.clear();
    }

    /** Ticks the ships, then the observers. */
    public void tick() {
        for (SubLevel subLevel : List.copyOf(subLevels.values())) {
            subLevel.tick();
        }
        processSubLevelRemovals();
        for (SubLevelObserver observer : List.copyOf(observers)) {
            observer.tick(this);
        }
    }
}
