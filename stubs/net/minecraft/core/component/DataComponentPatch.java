// Stand-in for Minecraft's net.minecraft.core.component.DataComponentPatch: changes (sets and removals) to a component map.
package net.minecraft.core.component;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/** Component changes: a value for each set type, an empty optional for each removed type. */
public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    private static final String REMOVED_PREFIX = "!";

    /** Set values under their type ids, removals as "!id": {}. */
    public static final Codec<DataComponentPatch> CODEC = Codec.lazyInitialized(DataComponentPatch::createCodec);

    /** Counts, then (registry id, value) for sets and registry ids for removals. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = StreamCodec.of(
            DataComponentPatch::write, DataComponentPatch::read);

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only entry access is offered here, unlike Minecraft's class, which can also be asked for one
     * type's change with get and has isEmpty and size; code needing those cannot use this stub.
     */
    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return Collections.unmodifiableMap(map).entrySet();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch p && p.map.equals(map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "{" + map + "}";
    }

    /** Collects sets and removals. */
    public static final class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }

    private static Codec<DataComponentPatch> createCodec() {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(DataComponentPatch input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<DataComponentType<?>, Optional<?>> e : input.map.entrySet()) {
                    DataComponentType<?> type = e.getKey();
                    if (type.isTransient()) {
                        continue;
                    }
                    String id = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
                    if (e.getValue().isEmpty()) {
                        out.put(REMOVED_PREFIX + id, ops.createMap(Map.of()));
                        continue;
                    }
                    DataResult<T> value = encodeValue(type, e.getValue().get(), ops);
                    if (value.isError()) {
                        return DataResult.error(() -> id + ": " + value.error().orElseThrow().message());
                    }
                    out.put(id, value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Pair<DataComponentPatch, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(fields -> {
                    Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : fields.entrySet()) {
                        boolean removed = e.getKey().startsWith(REMOVED_PREFIX);
                        String id = removed ? e.getKey().substring(1) : e.getKey();
                        DataResult<DataComponentType<?>> type = DataComponentMap.typeCodec().parse(ops, ops.createString(id));
                        if (type.isError()) {
                            return DataResult.error(() -> type.error().orElseThrow().message());
                        }
                        DataComponentType<?> t = type.getOrThrow();
                        if (removed) {
                            out.put(t, Optional.empty());
                            continue;
                        }
                        DataResult<?> value = t.codecOrThrow().parse(ops, e.getValue());
                        if (value.isError()) {
                            return DataResult.error(() -> id + ": " + value.error().orElseThrow().message());
                        }
                        out.put(t, Optional.of(value.getOrThrow()));
                    }
                    return DataResult.success(Pair.of(out.isEmpty() ? EMPTY : new DataComponentPatch(out), input));
                });
            }
        };
    }

    /** Host helper shared with DataComponentMap: a map of types to values, each value through its type's codec. */
    static Codec<Map<DataComponentType<?>, Object>> valueMapCodec(Codec<DataComponentType<?>> typeCodec) {
        return CODEC.xmap(patch -> {
            Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
            patch.map.forEach((t, v) -> v.ifPresent(value -> out.put(t, value)));
            return out;
        }, values -> {
            Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
            values.forEach((t, v) -> out.put(t, Optional.of(v)));
            return new DataComponentPatch(out);
        });
    }

    @SuppressWarnings("unchecked")
    private static <V, T> DataResult<T> encodeValue(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codecOrThrow().encodeStart(ops, (V) value);
    }

    private static void write(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
        int sets = (int) patch.map.values().stream().filter(Optional::isPresent).count();
        ByteBufCodecs.VAR_INT.encode(buf, sets);
        ByteBufCodecs.VAR_INT.encode(buf, patch.map.size() - sets);
        patch.map.forEach((t, v) -> v.ifPresent(value -> {
            ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(t));
            writeValue(buf, t, value);
        }));
        patch.map.forEach((t, v) -> {
            if (v.isEmpty()) {
                ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(t));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <V> void writeValue(RegistryFriendlyByteBuf buf, DataComponentType<V> type, Object value) {
        type.streamCodec().encode(buf, (V) value);
    }

    private static DataComponentPatch read(RegistryFriendlyByteBuf buf) {
        int sets = ByteBufCodecs.VAR_INT.decode(buf);
        int removals = ByteBufCodecs.VAR_INT.decode(buf);
        if (sets + removals == 0) {
            return EMPTY;
        }
        Map<DataComponentType<?>, Optional<?>> out = new LinkedHashMap<>();
        for (int i = 0; i < sets; i++) {
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf));
            out.put(type, Optional.of(type.streamCodec().decode(buf)));
        }
        for (int i = 0; i < removals; i++) {
            out.put(BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf)), Optional.empty());
        }
        return new DataComponentPatch(out);
    }
}
