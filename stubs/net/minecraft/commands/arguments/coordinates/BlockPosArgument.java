// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.BlockPosArgument: a block position argument ("1 64 -3", "~ ~1 ~").
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;

/** Reads three coordinates; the block position is resolved against the source when asked for. */
public class BlockPosArgument implements ArgumentType<Coordinates> {
    private static final int WORLD_LIMIT = 30_000_000;

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    /** The position, which must lie inside the world. */
    public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        BlockPos pos = getBlockPos(context, name);
        if (Math.abs(pos.getX()) > WORLD_LIMIT || Math.abs(pos.getZ()) > WORLD_LIMIT) {
            throw CommandSyntaxException.of("That position is out of this world!", null, -1);
        }
        return pos;
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        return WorldCoordinates.parseInt(reader);
    }
}
