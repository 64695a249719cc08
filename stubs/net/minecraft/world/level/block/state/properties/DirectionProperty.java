// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DirectionProperty: a property over directions.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;

/** A property holding one of a set of directions. */
public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, List<Direction> values) {
        super(name, Direction.class, values);
    }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, Arrays.asList(values));
    }
}
