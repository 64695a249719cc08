// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType: a particle kind without settings.
package net.minecraft.core.particles;

/** A particle type that is its own options. */
public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    public SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }
}
