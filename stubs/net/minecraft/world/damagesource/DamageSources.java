// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: the level's common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;

/** Common damage sources of a level. */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");
    private final DamageSource genericKill = new DamageSource("genericKill");

    public DamageSources(RegistryAccess registryAccess) {
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }
}
