// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Coordinates: a typed position, maybe relative to the source.
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** A position that becomes absolute against a command source. */
public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    default BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 position = getPosition(source);
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }
}
