// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions: a particle to spawn, with its settings.
package net.minecraft.core.particles;

/** What particle to show. */
public interface ParticleOptions {
}
