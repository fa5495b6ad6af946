package velretix.imm_ptl.core.mixin.client.particle;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

import velretix.imm_ptl.core.ducks.IEParticleManager;

/** Lets the particles be moved between levels: the engine's level, its per-type lists, and ticking only those lists. */
@Mixin(ParticleEngine.class)
public abstract class MixinParticleEngine implements IEParticleManager {
    @Shadow
    protected ClientLevel level;
    
    @Shadow
    @Final
    private Map<ParticleRenderType, Queue<Particle>> particles;
    
    @Shadow
    private void tickParticleList(Collection<Particle> list) {
        // Mixin uses the target's method; this body never runs.
        throw new AssertionError();
    }
    
    /** Sets the level without dropping the particles (the game's setLevel clears them). */
    @Override
    public void ip_setWorld(ClientLevel world) {
        // Only the field is set, so the particles already in the engine stay in their lists.
        this.level = world;
    }
    
    @Override
    public void ip_tickParticleLists() {
        // Each per-type queue is ticked with the game's own list ticking, leaving out the rest of
        // the engine's tick.
        particles.forEach((type, queue) -> tickParticleList(queue));
    }
    
    @Override
    public Map<ParticleRenderType, Queue<Particle>> ip_getParticles() {
        // The engine's own map, not a copy: changes through it change the engine's particles.
        return particles;
    }
}
