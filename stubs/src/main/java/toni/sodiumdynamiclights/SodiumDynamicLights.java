// Stand-in for Sodium Dynamic Lights' SodiumDynamicLights: the mod is not served by any registry here; the set of
// light sources under its lock, and the members this mod calls or shadows. Sections are not rebuilt: nothing is drawn.
package toni.sodiumdynamiclights;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.minecraft.client.renderer.LevelRenderer;

public class SodiumDynamicLights {
    private static final SodiumDynamicLights INSTANCE = new SodiumDynamicLights();
    private final Set<DynamicLightSource> dynamicLightSources = new HashSet<>();
    private final ReentrantReadWriteLock lightSourcesLock = new ReentrantReadWriteLock();
    private long lastUpdate;

    public static SodiumDynamicLights get() {
        return INSTANCE;
    }

    public void addLightSource(DynamicLightSource source) {
        lightSourcesLock.writeLock().lock();
        try {
            dynamicLightSources.add(source);
        } finally {
            lightSourcesLock.writeLock().unlock();
        }
    }

    public void removeLightSource(DynamicLightSource source) {
        lightSourcesLock.writeLock().lock();
        try {
            dynamicLightSources.remove(source);
        } finally {
            lightSourcesLock.writeLock().unlock();
        }
    }

    public boolean containsLightSource(DynamicLightSource source) {
        lightSourcesLock.readLock().lock();
        try {
            return dynamicLightSources.contains(source);
        } finally {
            lightSourcesLock.readLock().unlock();
        }
    }

    /** Schedules a rebuild of the section at the given section coordinates; nothing is drawn here. */
    public static void scheduleChunkRebuild(LevelRenderer renderer, int x, int y, int z) {
    }
}
