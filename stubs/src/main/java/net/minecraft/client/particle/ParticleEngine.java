// Stand-in for Minecraft's ParticleEngine: the game is the host and is not rebuilt here; it really holds the particles
// per render type, ticks them and drops the dead; nothing is drawn.
package net.minecraft.client.particle;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;

import org.jetbrains.annotations.Nullable;

public class ParticleEngine {
    private static final int MAX_PARTICLES_PER_TYPE = 16384;

    protected ClientLevel level;
    private final Map<ParticleRenderType, Queue<Particle>> particles = new IdentityHashMap<>();
    private final Queue<Particle> particlesToAdd = new ArrayDeque<>();

    public ParticleEngine(@Nullable ClientLevel level) {
        this.level = level;
    }

    /** Queues the particle; it joins its render type's list at the next tick. */
    public void add(Particle particle) {
        particlesToAdd.add(particle);
    }

    public void tick() {
        particles.forEach((type, queue) -> tickParticleList(queue));
        Particle particle;
        while ((particle = particlesToAdd.poll()) != null) {
            Queue<Particle> queue = particles.computeIfAbsent(particle.getRenderType(), type -> new ArrayDeque<>());
            if (queue.size() >= MAX_PARTICLES_PER_TYPE) {
                queue.poll();
            }
            queue.add(particle);
        }
    }

    private void tickParticleList(Collection<Particle> list) {
        Iterator<Particle> iterator = list.iterator();
        while (iterator.hasNext()) {
            Particle particle = iterator.next();
            particle.tick();
            if (!particle.isAlive()) {
                iterator.remove();
            }
        }
    }

    /** Switches to another level; the particles of the old one are dropped. */
    public void setLevel(@Nullable ClientLevel level) {
        this.level = level;
        clearParticles();
    }

    public void clearParticles() {
        particles.clear();
        particlesToAdd.clear();
    }
}
