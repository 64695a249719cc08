// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources: the level's common damage sources.
package net.minecraft.world.damagesource;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Common damage sources of a level. */
public class DamageSources {
    private final DamageSource generic = new DamageSource("generic");
    private final DamageSource genericKill = new DamageSource("genericKill");
    private final DamageSource outOfWorld = new DamageSource("outOfWorld");
    private final DamageSource magic = new DamageSource("magic");

    public DamageSources(RegistryAccess registryAccess) {
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource fellOutOfWorld() {
        return outOfWorld;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource playerAttack(Player player) {
        return new DamageSource("player", player);
    }

    public DamageSource mobAttack(Entity mob) {
        return new DamageSource("mob", mob);
    }
}
