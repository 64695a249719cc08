// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: a mod config's entries with their defaults.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/** A config spec: the values a builder defined, each holding its default until set. */
public class ModConfigSpec implements IConfigSpec {
    private boolean loaded;

    /**
     * The values are ignored in this stub, so the built spec holds no entries, whereas NeoForge's
     * spec keeps them to read and correct the loaded config.
     */
    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void load() {
        loaded = true;
    }

    /** Builds a spec entry by entry. */
    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String[] comment = new String[0];
        private String translation;

        /** Comment lines for the next entry. */
        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        /** Translation key for the next entry. */
        public Builder translation(String translationKey) {
            this.translation = translationKey;
            return this;
        }

        /** Opens a section (dotted paths give nested sections). */
        public Builder push(String path) {
            currentPath.addAll(split(path));
            return this;
        }

        /** Closes the innermost section. */
        public Builder pop() {
            return pop(1);
        }

        /** Closes that many sections. */
        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("pop(" + count + ") with path " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, comment, translation));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(fullPath(path), defaultValue, comment, translation));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(fullPath(path), defaultValue, comment, translation));
        }

        /** The spec of everything defined so far. */
        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.putIfAbsent(value.getPath(), value) != null) {
                throw new IllegalArgumentException("config entry defined twice: " + value.getPath());
            }
            comment = new String[0];
            translation = null;
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> out = new ArrayList<>(currentPath);
            out.addAll(split(path));
            return List.copyOf(out);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private static <N extends Comparable<N>> void checkRange(String path, N value, N min, N max) {
            if (min.compareTo(max) > 0 || value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("config " + path + ": default " + value
                        + " outside [" + min + ", " + max + "]");
            }
        }
    }

    /** One config entry: its path, default and current value. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;

        /**
         * This stub drops the comment lines and translation key, whereas NeoForge's spec keeps
         * them for the config file and the config screen.
         */
        ConfigValue(List<String> path, T defaultValue, String[] comment, String translation) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** The current value (the default until set). */
        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements BooleanSupplier {
        BooleanValue(List<String> path, Boolean defaultValue, String[] comment, String translation) {
            super(path, defaultValue, comment, translation);
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> implements IntSupplier {
        IntValue(List<String> path, Integer defaultValue, String[] comment, String translation) {
            super(path, defaultValue, comment, translation);
        }

        @Override
        public int getAsInt() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> implements DoubleSupplier {
        DoubleValue(List<String> path, Double defaultValue, String[] comment, String translation) {
            super(path, defaultValue, comment, translation);
        }

        @Override
        public double getAsDouble() {
            return get();
        }
    }
}
