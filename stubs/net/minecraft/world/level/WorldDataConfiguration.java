// Stand-in for Minecraft's net.minecraft.world.level.WorldDataConfiguration: the data packs and features of a world.
package net.minecraft.world.level;

import java.util.List;

/** The data packs a world is made with; the stand-in knows only the default (vanilla) set. */
public record WorldDataConfiguration(List<String> enabledPacks) {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration(List.of("vanilla"));
}
