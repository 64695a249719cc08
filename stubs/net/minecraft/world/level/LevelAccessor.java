// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor: a level as block updates see it.
package net.minecraft.world.level;

/** Reads and writes a level, plays sounds and schedules block ticks. */
public interface LevelAccessor extends LevelReader, LevelWriter {
}
