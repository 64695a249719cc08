// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named property with a fixed, ordered list of possible values. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return clazz;
    }

    /** The possible values in their order. */
    public abstract List<T> getPossibleValues();

    /** The name a value is written with. */
    public abstract String getName(T value);

    /** The value written as {@code name}, if any. */
    public Optional<T> getValue(String name) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(name)) return Optional.of(value);
        }
        return Optional.empty();
    }

    @Override
    public String toString() {
        return name;
    }
}
