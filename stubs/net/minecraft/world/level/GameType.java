// Stand-in for Minecraft's net.minecraft.world.level.GameType: the game modes.
package net.minecraft.world.level;

import java.util.Locale;

import net.minecraft.world.entity.player.Abilities;

/** The game modes: survival, creative, adventure and spectator. */
public enum GameType {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public boolean isBlockPlacingRestricted() {
        return this == ADVENTURE || this == SPECTATOR;
    }

    /** Sets what a player in this mode may do. */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.instabuild = this == CREATIVE;
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        abilities.invulnerable = this == CREATIVE || this == SPECTATOR;
        abilities.flying = this == SPECTATOR || (abilities.flying && this == CREATIVE);
        abilities.mayBuild = !isBlockPlacingRestricted();
    }
}
