/*
 * Declares methods to set a client level, tick the particle lists, and expose the particle queues
 * keyed by render type.
 */
package velretix.imm_ptl.core.ducks;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;

public interface IEParticleManager {
    void ip_setWorld(ClientLevel world);
    
    void ip_tickParticleLists();
    
    Map<ParticleRenderType, Queue<Particle>> ip_getParticles();
}
