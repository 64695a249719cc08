// Stand-in for Minecraft's net.minecraft.world.level.ServerLevelAccessor: a server-side level accessor.
package net.minecraft.world.level;

/** A level accessor on the server, which knows its server level. */
public interface ServerLevelAccessor extends LevelAccessor {
}
