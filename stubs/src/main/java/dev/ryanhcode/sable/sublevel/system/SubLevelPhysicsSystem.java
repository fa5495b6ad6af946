// Stand-in for Sable's SubLevelPhysicsSystem (steps a level's physics pipeline): the mod is not served by any registry here; only the members this mod calls.
package dev.ryanhcode.sable.sublevel.system;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ServiceLoader;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.PhysicsPipelineProvider;
import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelObserver;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;

public class SubLevelPhysicsSystem implements SubLevelObserver {
    public static boolean IN_PHYSICS_STEP;
    public static SubLevelPhysicsSystem currentlySteppingSystem;

    private final ServerLevel level;
    private final PhysicsPipeline pipeline;
    private final Config config = new Config();
    private final Collection<ArbitraryPhysicsObject> queuedWakeUps = new ArrayList<>();
    private int currentSubstep;
    private boolean paused;

    public SubLevelPhysicsSystem(ServerLevel level) {
        this.level = level;
        this.pipeline = loadProvider().createPipeline(level);
    }

    /** The registered provider with the highest load priority. */
    private static PhysicsPipelineProvider loadProvider() {
        return ServiceLoader.load(PhysicsPipelineProvider.class).stream()
            .max(Comparator.comparingInt(p -> {
                PhysicsPipelineProvider.LoadPriority priority = p.type().getAnnotation(PhysicsPipelineProvider.LoadPriority.class);
                return priority == null ? 1000 : priority.value();
            }))
            .map(ServiceLoader.Provider::get)
            .orElseGet(dev.ryanhcode.sable.physics.impl.rapier.RapierPhysicsPipelineProvider::new);
    }

    public static SubLevelPhysicsSystem get(ServerLevel level) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        return container == null ? null : container.physicsSystem();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    public Config getConfig() {
        return config;
    }

    public boolean getPaused() {
        return paused;
    }

    /** Fraction of the tick the current substep has reached. */
    public double getPartialPhysicsTick() {
        return (double) currentSubstep / config.substepsPerTick;
    }

    public RigidBodyHandle getPhysicsHandle(ServerSubLevel subLevel) {
        return RigidBodyHandle.of(subLevel);
    }

    /** Takes an object out of the physics world: it is not woken any more. */
    public void removeObject(ArbitraryPhysicsObject object) {
        queuedWakeUps.remove(object);
    }

    @Override
    public void tick(SubLevelContainer container) {
        tick((ServerSubLevelContainer) container);
    }

    public void tick(ServerSubLevelContainer container) {
        if (paused) {
            return;
        }
        tickPipelinePhysics(container);
    }

    private void tickPipelinePhysics(ServerSubLevelContainer container) {
        double timeStep = 0.05 / config.substepsPerTick;
        pipeline.prePhysicsTicks();
        for (currentSubstep = 0; currentSubstep < config.substepsPerTick; currentSubstep++) {
            IN_PHYSICS_STEP = true;
            currentlySteppingSystem = this;
            try {
                for (ServerSubLevel subLevel : container.getAllSubLevels()) {
                    subLevel.applyQueuedForces(this, getPhysicsHandle(subLevel), timeStep);
                }
                pipeline.physicsTick(timeStep);
            } finally {
                IN_PHYSICS_STEP = false;
                currentlySteppingSystem = null;
            }
            updateAllPoses(container);
        }
        pipeline.postPhysicsTicks();
    }

    private void updateAllPoses(ServerSubLevelContainer container) {
        queuedWakeUps.forEach(ArbitraryPhysicsObject::wakeUp);
        queuedWakeUps.clear();
    }

    public static class Config {
        public int substepsPerTick = 4;
    }
}
