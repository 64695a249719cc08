// Stand-in for Minecraft's net.minecraft.world.entity.player.Abilities: what a player may do (game mode flags).
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

/** Flags set by the game mode. */
public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    /**
     * Walking and flying speeds are neither kept nor saved here, unlike Minecraft.
     */
    public void addSaveData(CompoundTag tag) {
        CompoundTag abilities = new CompoundTag();
        abilities.putBoolean("invulnerable", invulnerable);
        abilities.putBoolean("flying", flying);
        abilities.putBoolean("mayfly", mayfly);
        abilities.putBoolean("instabuild", instabuild);
        abilities.putBoolean("mayBuild", mayBuild);
        tag.put("abilities", abilities);
    }

    public void loadSaveData(CompoundTag tag) {
        if (!tag.contains("abilities")) return;
        CompoundTag abilities = tag.getCompound("abilities");
        invulnerable = abilities.getBoolean("invulnerable");
        flying = abilities.getBoolean("flying");
        mayfly = abilities.getBoolean("mayfly");
        instabuild = abilities.getBoolean("instabuild");
        if (abilities.contains("mayBuild")) mayBuild = abilities.getBoolean("mayBuild");
    }
}
