// Stand-in for Minecraft's SimpleParticleType: the game is the host and is not rebuilt here; only the members this mod
// calls.
package net.minecraft.core.particles;

public class SimpleParticleType implements ParticleOptions {
}
