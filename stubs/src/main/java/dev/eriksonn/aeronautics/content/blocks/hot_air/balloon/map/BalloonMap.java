// Stand-in for Create Aeronautics' BalloonMap (a level's balloons, loaded and saved): the mod is not served by any registry here; only the members this mod calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.map;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.Balloon;
import dev.eriksonn.aeronautics.content.blocks.hot_air.balloon.ServerBalloon;
import net.minecraft.world.level.Level;

public class BalloonMap {
    public static final PerLevel MAP = new PerLevel();

    private final List<Balloon> balloons = new ArrayList<>();
    private final Set<SavedBalloon> unloadedBalloons = new HashSet<>();
    private boolean dirty;

    public List<Balloon> getBalloons() {
        return balloons;
    }

    public Set<SavedBalloon> getUnloadedBalloons() {
        return unloadedBalloons;
    }

    public void markDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public static SavedBalloon saveBalloon(ServerBalloon balloon) {
        return new SavedBalloon(balloon.bounds, balloon.getControllerPos(), balloon.gas);
    }

    /** Each level's map, made on first use. */
    public static final class PerLevel {
        private final Map<Level, BalloonMap> maps = new WeakHashMap<>();

        public BalloonMap get(Level level) {
            return maps.computeIfAbsent(level, l -> new BalloonMap());
        }
    }
}
