// Stand-in for Minecraft's net.minecraft.world.level.GameType: the game modes.
package net.minecraft.world.level;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.world.entity.player.Abilities;

/** The game modes: survival, creative, adventure and spectator. */
public enum GameType {
    SURVIVAL(0),
    CREATIVE(1),
    ADVENTURE(2),
    SPECTATOR(3);

    private final int id;

    GameType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public boolean isCreative() {
        return this == CREATIVE;
    }

    public boolean isSurvival() {
        return this == SURVIVAL || this == ADVENTURE;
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

    public static GameType byId(int id) {
        for (GameType type : values()) {
            if (type.id == id) return type;
        }
        return SURVIVAL;
    }

    @Nullable
    public static GameType byName(String name) {
        for (GameType type : values()) {
            if (type.getName().equals(name)) return type;
        }
        return null;
    }
}
