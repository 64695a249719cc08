// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions: the dimensions a new world is made with.
package net.minecraft.world.level.levelgen;

import java.util.List;

/** The dimensions of a new world, by id. */
public record WorldDimensions(List<String> dimensions) {
}
