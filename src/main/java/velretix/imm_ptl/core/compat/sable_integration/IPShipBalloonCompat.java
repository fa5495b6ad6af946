/*
 * Carries the hot-air balloons of the aeronautics mod along with a ship that changes dimension.
 * capture reads the source level's balloon map, keeps each server balloon whose controller column
 * lies in the ship's plot, and turns it into a saved record; the caller holds these as an opaque
 * Captured. The caller later passes that Captured to restore, along with the destination level,
 * the destination ship and a block shift. restore first clears saved records already inside the
 * destination plot, then adds each captured record, shifted, to the destination map's unloaded set
 * and marks the map dirty. Both entry points do nothing when aeronautics is absent, and they log
 * and swallow any failure.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.ServerBalloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.BalloonMap;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map.SavedBalloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas.LiftingGasHolder;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;

/**
 * Carries aeronautics balloons along with a ship moved to another dimension:
 * they are captured in the source dimension and restored, shifted, in the destination
 * through BalloonMap.saveBalloon and the unloaded balloon set.
 */
public final class IPShipBalloonCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Read once at class load; when false, both public methods return before reaching Impl.
     */
    private static final boolean AERONAUTICS_LOADED = ModList.get().isLoaded("aeronautics");
    
    private IPShipBalloonCompat() {
    }
    
    // Impl-typed references never touch a bridge class unless aeronautics is loaded
    public static final class Captured {
        /**
         * Shared empty result for when aeronautics is absent or capture fails; restore sees its
         * empty list and returns at once.
         */
        static final Captured NONE = new Captured(List.of());
        
        /**
         * Held as a wildcard list so the outer class names no aeronautics type; Impl.restore casts
         * each element back to SavedBalloon.
         */
        private final List<?> balloons;
        
        private Captured(List<?> balloons) {
            this.balloons = balloons;
        }
    }
    
    /// Capture every balloon whose controller lies in this ship's plot.
    public static Captured capture(ServerLevel level, ServerSubLevel subLevel) {
        if (!AERONAUTICS_LOADED) {
            return Captured.NONE;
        }
        try {
            // Catching Throwable also covers linkage errors from aeronautics classes, so a failed
            // capture lets the ship move go on with no balloons.
            return new Captured(Impl.capture(level, subLevel));
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] aeronautics: capturing the balloons of ship {} failed: {}",
                subLevel.getUniqueId(), throwable.toString());
            return Captured.NONE;
        }
    }
    
    /// Restore captured balloons shifted into the destination plot.
    public static void restore(ServerLevel destLevel, ServerSubLevel destSubLevel, Captured captured, BlockPos shift) {
        // With an empty capture the destination map is neither cleared nor marked dirty.
        if (!AERONAUTICS_LOADED || captured.balloons.isEmpty()) {
            return;
        }
        try {
            Impl.restore(destLevel, destSubLevel, captured.balloons, shift);
        } catch (Throwable throwable) {
            LOGGER.warn("[IPShipPortal] aeronautics: restoring the balloons of ship {} failed: {}",
                destSubLevel.getUniqueId(), throwable.toString());
        }
    }
    
    private static final class Impl {
        /**
         * Walks every balloon in the source level's map and skips the ones that are not server
         * balloons. The plot test uses only the controller's X and Z, so height plays no part.
         */
        static List<SavedBalloon> capture(ServerLevel level, ServerSubLevel subLevel) {
            ServerLevelPlot plot = subLevel.getPlot();
            List<SavedBalloon> saved = new ArrayList<>();
            
            for (Balloon balloon : BalloonMap.MAP.get(level).getBalloons()) {
                BlockPos controllerPos = balloon.getControllerPos();
                if (!(balloon instanceof ServerBalloon serverBalloon)) {
                    continue;
                }
                if (plot.contains(controllerPos.getX(), controllerPos.getZ())) {
                    saved.add(BalloonMap.saveBalloon(serverBalloon));
                }
            }
            return saved;
        }
        
        static void restore(
            ServerLevel level, ServerSubLevel subLevel,
            List<?> balloons, BlockPos shift
        ) {
            BalloonMap balloonMap = BalloonMap.MAP.get(level);
            
            // drop any stale saved entries for this plot so the shifted ones cannot
            // collide with them on the Set
            ServerLevelPlot plot = subLevel.getPlot();
            // Removal goes through the iterator so the set can be edited while it is walked. The
            // test is the same X/Z column check that capture uses, here against the destination
            // plot.
            Iterator<SavedBalloon> it = balloonMap.getUnloadedBalloons().iterator();
            while (it.hasNext()) {
                BlockPos controllerPos = it.next().controllerPos();
                if (plot.contains(controllerPos.getX(), controllerPos.getZ())) {
                    it.remove();
                }
            }
            
            // Sum of the lifting gas amounts over all carried balloons, used only in the log line.
            double totalVolume = 0;
            for (Object balloonObject : balloons) {
                // The cast holds because Captured lists with elements are built only by
                // Impl.capture.
                SavedBalloon saved = (SavedBalloon) balloonObject;
                // Worked example: with a shift of (1024, 0, -512), bounds from (10, 64, 20) to
                // (14, 70, 24) become (1034, 64, -492) to (1038, 70, -488), and the controller
                // moves by the same vector.
                BoundingBox3ic bounds = saved.bounds();
                // keep the same plot-local offset from origin, just on the destination plot
                balloonMap.getUnloadedBalloons().add(new SavedBalloon(
                    new BoundingBox3i(
                        bounds.minX() + shift.getX(), bounds.minY() + shift.getY(), bounds.minZ() + shift.getZ(),
                        bounds.maxX() + shift.getX(), bounds.maxY() + shift.getY(), bounds.maxZ() + shift.getZ()
                    ),
                    saved.controllerPos().offset(shift),
                    saved.gasData()
                ));
                // The gas data goes into the new record as it was captured; here its amounts are
                // only read.
                for (LiftingGasHolder holder : saved.gasData()) {
                    totalVolume += holder.data().amount;
                }
            }
            // Called once, after both the removals and the additions, so the map records that it
            // changed.
            balloonMap.markDirty();
            LOGGER.info("[IPShipPortal] aeronautics: carried {} balloon(s) of ship {} into {} ({} m3 of lifting gas)",
                balloons.size(), subLevel.getUniqueId(), level.dimension().location(),
                String.format("%.1f", totalVolume));
        }
    }
}
