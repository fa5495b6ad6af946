// Stand-in for Minecraft's ParticleTypes: the game is the host and is not rebuilt here; only the members this mod
// calls.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType END_ROD = new SimpleParticleType();
    public static final SimpleParticleType FLAME = new SimpleParticleType();

    public static final SimpleParticleType REVERSE_PORTAL = new SimpleParticleType();
}
