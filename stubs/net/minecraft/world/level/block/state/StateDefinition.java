// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties and states of a block.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner and one state for every combination of their values. */
public class StateDefinition<O, S> {
    private final Map<String, Property<?>> properties;
    private final Map<Map<Property<?>, Comparable<?>>, S> states;
    private final List<S> possible;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.properties = Collections.unmodifiableMap(properties);
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        // Properties are combined in the order they were added, which fixes the order of possible
        // states and what any() returns; Minecraft sorts properties by name first.
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> combo : combos) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(combo);
                    copy.put(property, value);
                    next.add(copy);
                }
            }
            combos = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> made = new LinkedHashMap<>();
        for (Map<Property<?>, Comparable<?>> combo : combos) {
            Map<Property<?>, Comparable<?>> values = Collections.unmodifiableMap(combo);
            made.put(values, factory.create(owner, values));
        }
        this.states = made;
        this.possible = List.copyOf(made.values());
    }

    /** The first state (every property at its first value). */
    public S any() {
        return possible.get(0);
    }

    public List<S> getPossibleStates() {
        return possible;
    }

    public Property<?> getProperty(String name) {
        return properties.get(name);
    }

    /** The state with exactly these values, or null. */
    public S state(Map<Property<?>, Comparable<?>> values) {
        return states.get(values);
    }

    /** Makes one state of an owner from its property values. */
    @FunctionalInterface
    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    /** Collects the properties of an owner. */
    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... added) {
            for (Property<?> property : added) {
                // Only duplicate names are refused; Minecraft also rejects property names or
                // values that break its name pattern, and properties with fewer than two values.
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " has property " + property.getName() + " twice");
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
