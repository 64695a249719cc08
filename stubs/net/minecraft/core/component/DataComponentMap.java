// Stand-in for Minecraft's net.minecraft.core.component.DataComponentMap: a read-only set of component values.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Component values by type; the codec writes the persistent ones by their registry ids. */
public interface DataComponentMap extends Iterable<TypedDataComponent<?>> {
    DataComponentMap EMPTY = new Simple(Map.of());

    /** Persistent components as a map of type id to value. */
    Codec<DataComponentMap> CODEC = Codec.lazyInitialized(DataComponentMap::valueMapCodec);

    @Nullable
    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = get(type);
        return value != null ? value : defaultValue;
    }

    default int size() {
        return keySet().size();
    }

    default boolean isEmpty() {
        return size() == 0;
    }

    @Override
    default Iterator<TypedDataComponent<?>> iterator() {
        return keySet().stream().<TypedDataComponent<?>>map(t -> TypedDataComponent.of(t, get(t))).iterator();
    }

    static Builder builder() {
        return new Builder();
    }

    /** Codec for component types by registry id. */
    static Codec<DataComponentType<?>> typeCodec() {
        // Any registered type decodes here, transient ones too. In Minecraft, the persistent type
        // codec used for component maps gives an error for a transient type.
        return ResourceLocation.CODEC.comapFlatMap(id -> {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(id);
            return type != null ? DataResult.success(type) : DataResult.error(() -> "No component with type: " + id);
        }, BuiltInRegistries.DATA_COMPONENT_TYPE::getKey);
    }

    /** Codec of the persistent values, each through its type's codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Codec<DataComponentMap> valueMapCodec() {
        Codec<Map<DataComponentType<?>, Object>> raw = DataComponentPatch.valueMapCodec(typeCodec());
        return raw.xmap(m -> {
            Builder b = builder();
            m.forEach((t, v) -> b.set((DataComponentType) t, v));
            return b.build();
        }, map -> {
            Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
            for (DataComponentType<?> t : map.keySet()) {
                if (!t.isTransient()) {
                    out.put(t, map.get(t));
                }
            }
            return out;
        });
    }

    /** Collects component values; setting null removes. */
    class Builder {
        private final Map<DataComponentType<?>, Object> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, @Nullable T value) {
            if (value == null) {
                map.remove(type);
            } else {
                map.put(type, value);
            }
            return this;
        }

        public Builder addAll(DataComponentMap other) {
            for (DataComponentType<?> t : other.keySet()) {
                map.put(t, other.get(t));
            }
            return this;
        }

        public DataComponentMap build() {
            return map.isEmpty() ? EMPTY : new Simple(new LinkedHashMap<>(map));
        }
    }

    /** A plain immutable map of values. */
    record Simple(Map<DataComponentType<?>, Object> map) implements DataComponentMap {
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(DataComponentType<? extends T> type) {
            return (T) map.get(type);
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return Collections.unmodifiableSet(map.keySet());
        }

        @Override
        public String toString() {
            return map.toString();
        }
    }
}
