// Stand-in for Minecraft's net.minecraft.world.level.GameRules: the game rules of a world and their values.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;

/** The game rules of a world, each with its own value. */
public class GameRules {
    private static final Map<Key<?>, Supplier<? extends Value<?>>> DEFAULTS = new LinkedHashMap<>();

    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", () -> new BooleanValue(true));

    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() {
        DEFAULTS.forEach((key, value) -> rules.put(key, value.get()));
    }

    private static <T extends Value<T>> Key<T> register(String id, Supplier<T> factory) {
        Key<T> key = new Key<>(id);
        DEFAULTS.put(key, factory);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        return (T) rules.get(key);
    }

    public boolean getBoolean(Key<BooleanValue> key) {
        return getRule(key).get();
    }

    /** A rule by its id. */
    public static final class Key<T extends Value<T>> {
        private final String id;

        Key(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** The value of one rule. */
    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();

        @Override
        public String toString() {
            return serialize();
        }
    }

    /** A true/false rule. */
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        public boolean get() {
            return value;
        }

        public void set(boolean value, @Nullable MinecraftServer server) {
            this.value = value;
        }

        @Override
        public String serialize() {
            return Boolean.toString(value);
        }
    }
}
