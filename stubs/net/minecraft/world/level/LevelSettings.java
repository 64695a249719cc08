// Stand-in for Minecraft's net.minecraft.world.level.LevelSettings: the settings a new world is made with.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

/** Name, game mode, difficulty, cheats and game rules of a new world. */
public record LevelSettings(String levelName, GameType gameType, boolean hardcore, Difficulty difficulty,
                            boolean allowCommands, GameRules gameRules, WorldDataConfiguration dataConfiguration) {
}
