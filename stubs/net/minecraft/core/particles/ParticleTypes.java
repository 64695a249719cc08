// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes: the vanilla particle kinds the code uses.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla particle types, registered in the particle type registry. */
public final class ParticleTypes {
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying", false);

    private ParticleTypes() {
    }

    private static SimpleParticleType register(String id, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id),
                new SimpleParticleType(overrideLimiter));
    }
}
