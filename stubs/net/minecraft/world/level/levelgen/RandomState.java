// Stand-in for Minecraft's net.minecraft.world.level.levelgen.RandomState: the seeded noise of a level's generator.
package net.minecraft.world.level.levelgen;

/** The seeded randomness of a level's generator. */
public record RandomState(long seed) {
}
