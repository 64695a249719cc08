// Stand-in for Brigadier's com.mojang.brigadier.arguments.FloatArgumentType: a float argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Reads a float. */
public class FloatArgumentType implements ArgumentType<Float> {

    private FloatArgumentType() {
    }

    public static FloatArgumentType floatArg() {
        return new FloatArgumentType();
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        // No bounds check here, unlike Brigadier, which rejects out-of-range floats.
        return (float) reader.readDouble();
    }
}
