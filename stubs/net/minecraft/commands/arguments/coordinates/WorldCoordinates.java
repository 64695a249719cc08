// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.WorldCoordinates: three coordinates, each absolute or "~" relative.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** x, y and z, each a number or "~" plus an optional offset from the source's position. */
public record WorldCoordinates(Coordinate x, Coordinate y, Coordinate z) implements Coordinates {

    /** Reads three whole-number coordinates separated by spaces. */
    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        return parse(reader, true);
    }

    /** Reads three coordinates that may have fractions, separated by spaces. */
    public static WorldCoordinates parseDouble(StringReader reader) throws CommandSyntaxException {
        // Absolute numbers stay as written here. Minecraft's parseDouble takes a centering flag
        // and then adds 0.5 to x and z written without a decimal point.
        return parse(reader, false);
    }

    private static WorldCoordinates parse(StringReader reader, boolean whole) throws CommandSyntaxException {
        Coordinate x = Coordinate.parse(reader, whole);
        expectSpace(reader);
        Coordinate y = Coordinate.parse(reader, whole);
        expectSpace(reader);
        Coordinate z = Coordinate.parse(reader, whole);
        return new WorldCoordinates(x, y, z);
    }

    private static void expectSpace(StringReader reader) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            throw reader.error("Incomplete (expected 3 coordinates)", reader.getCursor());
        }
        reader.skip();
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
    }

    /** One coordinate: a value, or an offset when relative. */
    public record Coordinate(boolean relative, double value) {
        static Coordinate parse(StringReader reader, boolean whole) throws CommandSyntaxException {
            if (reader.canRead() && reader.peek() == '^') {
                throw reader.error("Cannot mix world & local coordinates (everything must either use ^ or not)",
                        reader.getCursor());
            }
            boolean relative = reader.canRead() && reader.peek() == '~';
            if (relative) {
                reader.skip();
                boolean offset = reader.canRead() && reader.peek() != ' ';
                return new Coordinate(true, offset ? reader.readDouble() : 0.0);
            }
            return new Coordinate(false, whole ? reader.readInt() : reader.readDouble());
        }

        double get(double origin) {
            return relative ? origin + value : value;
        }
    }
}
