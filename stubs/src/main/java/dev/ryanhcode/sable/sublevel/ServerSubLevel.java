// Stand-in for Sable's ServerSubLevel: the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private static final AtomicInteger NEXT_RUNTIME_ID = new AtomicInteger();

    /** World-space velocity, blocks per second and radians per second. */
    public final Vector3d latestLinearVelocity = new Vector3d();
    public final Vector3d latestAngularVelocity = new Vector3d();
    private final Pose3d lastNetworkedPose;
    private final Set<UUID> trackingPlayers = new HashSet<>();
    private final int runtimeId = NEXT_RUNTIME_ID.getAndIncrement();
    private final MassTracker massTracker = new MassTracker();

    public ServerSubLevel(ServerLevel level, UUID uniqueId, ServerLevelPlot plot, Pose3dc pose) {
        super(level, uniqueId, plot, pose);
        lastNetworkedPose = new Pose3d(pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    @Override
    public ServerLevelPlot getPlot() {
        return (ServerLevelPlot) super.getPlot();
    }

    public Pose3dc lastNetworkedPose() {
        return lastNetworkedPose;
    }

    /** The players this ship is synced to. */
    public Set<UUID> getTrackingPlayers() {
        return trackingPlayers;
    }

    public int getRuntimeId() {
        return runtimeId;
    }

    public MassTracker getMassTracker() {
        return massTracker;
    }

    public void prePhysicsTickBegin() {
    }

    /** Counts the plot's blocks, one unit of mass each. */
    public void updateMergedMassData(float partialTick) {
        massTracker.mass = getPlot().countBlocks();
    }

    public void prePhysicsTick(SubLevelPhysicsSystem system, RigidBodyHandle handle, double timeStep) {
    }

    /** Moves the ship by its velocity over the time step. */
    public void applyQueuedForces(SubLevelPhysicsSystem system, RigidBodyHandle handle, double timeStep) {
        logicalPose().position().fma(timeStep, latestLinearVelocity);
    }

    public static class MassTracker {
        double mass = -1;

        public double getMass() {
            return mass;
        }

        public boolean isInvalid() {
            return mass <= 0;
        }
    }
}
