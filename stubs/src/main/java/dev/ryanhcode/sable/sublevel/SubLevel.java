// Stand-in for Sable's SubLevel (a physics ship living in a plot of its level): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

public abstract class SubLevel {
    private final Level level;
    private final UUID uniqueId;
    private final LevelPlot plot;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    private boolean removed;

    protected SubLevel(Level level, UUID uniqueId, LevelPlot plot, Pose3dc pose) {
        this.level = level;
        this.uniqueId = uniqueId;
        this.plot = plot;
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
        plot.setSubLevel(this);
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return logicalPose;
    }

    public Pose3dc lastPose() {
        return lastPose;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void markRemoved() {
        removed = true;
    }

    /** Keeps the pose of the previous tick. */
    public void tick() {
        lastPose.set(logicalPose);
    }

    /** The world bounds of the plot's blocks under the logical pose. */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic b = plot.getBoundingBox();
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < 8; i++) {
            Vector3d c = logicalPose.transformPosition(new Vector3d(
                (i & 1) == 0 ? b.minX() : b.maxX() + 1, (i & 2) == 0 ? b.minY() : b.maxY() + 1, (i & 4) == 0 ? b.minZ() : b.maxZ() + 1));
            min[0] = Math.min(min[0], c.x); min[1] = Math.min(min[1], c.y); min[2] = Math.min(min[2], c.z);
            max[0] = Math.max(max[0], c.x); max[1] = Math.max(max[1], c.y); max[2] = Math.max(max[2], c.z);
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + uniqueId + "]";
    }
}
