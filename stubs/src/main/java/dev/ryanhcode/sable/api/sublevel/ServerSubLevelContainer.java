// Stand-in for Sable's ServerSubLevelContainer: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.api.sublevel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import dev.ryanhcode.sable.sublevel.system.SubLevelTrackingSystem;
import net.minecraft.server.level.ServerLevel;

/**
 * Server-side container: builds a physics system and a tracking system for the level and registers
 * both as observers, casts the base container's results to server ships, and claims plots for new
 * ships at coordinates relative to the origin.
 */
public class ServerSubLevelContainer extends SubLevelContainer {
    private final SubLevelPhysicsSystem physicsSystem;
    private final SubLevelTrackingSystem trackingSystem;
    private final HoldingChunkMap holdingChunkMap = new HoldingChunkMap();

    public ServerSubLevelContainer(ServerLevel level) {
        super(level);
        physicsSystem = new SubLevelPhysicsSystem(level);
        trackingSystem = new SubLevelTrackingSystem(level);
        addObserver(physicsSystem);
        addObserver(trackingSystem);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerSubLevel> getAllSubLevels() {
        return (List<ServerSubLevel>) super.getAllSubLevels();
    }

    @Override
    public ServerSubLevel getSubLevel(UUID id) {
        return (ServerSubLevel) super.getSubLevel(id);
    }

    /** A new ship in the free plot at these coordinates relative to the origin. */
    public ServerSubLevel allocateSubLevel(UUID id, int plotX, int plotZ, Pose3dc pose) {
        ServerLevelPlot plot = claimPlot(plotX, plotZ, pos -> new ServerLevelPlot(getLevel(), pos, getLogPlotSize()));
        ServerSubLevel subLevel = new ServerSubLevel(getLevel(), id, plot, pose);
        added(subLevel);
        return subLevel;
    }

    public SubLevelPhysicsSystem physicsSystem() {
        return physicsSystem;
    }

    public SubLevelTrackingSystem trackingSystem() {
        return trackingSystem;
    }

    public HoldingChunkMap getHoldingChunkMap() {
        return holdingChunkMap;
    }

    /** Ships whose chunks are held (unloaded but kept) by id. */
    public static class HoldingChunkMap {
        private final Map<UUID, SubLevel> holding = new HashMap<>();
        private final List<Runnable> changes = new ArrayList<>();

        public SubLevel getHoldingSubLevel(UUID id) {
            return holding.get(id);
        }

        public void processChanges() {
            List<Runnable> due = new ArrayList<>(changes);
            changes.clear();
            due.forEach(Runnable::run);
        }
    }
}
