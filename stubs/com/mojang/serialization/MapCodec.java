// Stand-in for DataFixerUpper's com.mojang.serialization.MapCodec: a codec for some named fields of a map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Reads and writes a value as fields of a map (host model: an ordered map of field name to value). */
public abstract class MapCodec<A> {

    /** Reads the value from the map's fields. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input);

    /** Writes the value's fields into the given map and returns it. */
    public abstract <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix);

    /** This map codec as a codec of whole map values. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                Map<String, T> fields = new LinkedHashMap<>();
                // A prefix that is not a map is dropped here without an error; in the real
                // library, merging fields into a prefix that is neither a map nor the empty value
                // gives an error result.
                if (prefix != null && !prefix.equals(ops.empty())) {
                    ops.getMapValues(prefix).result().ifPresent(fields::putAll);
                }
                return self.encode(input, ops, fields).map(ops::createMap);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(m -> self.decode(ops, m)).map(a -> Pair.of(a, input));
            }

            @Override
            public String toString() {
                return self.toString();
            }
        };
    }

    /** A record-builder part that takes this field's value from O with the getter. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> input) {
                return self.decode(ops, input).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S input, DynamicOps<T> ops, Map<String, T> prefix) {
                return self.encode(from.apply(input), ops, prefix);
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return DataResult.success(value.get());
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return DataResult.success(prefix);
            }

            @Override
            public String toString() {
                return "Unit";
            }
        };
    }

    /** A required field holding a value of the codec. */
    static <A> MapCodec<A> field(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                return codec.parse(ops, value).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return codec.encodeStart(ops, input).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                }).mapError(m -> name + ": " + m);
            }

            @Override
            public String toString() {
                return "Field[" + name + ": " + codec + "]";
            }
        };
    }

    /** A field that may be missing; an empty optional writes nothing. */
    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null || value.equals(ops.empty())) {
                    return DataResult.success(Optional.empty());
                }
                return codec.parse(ops, value).map(Optional::of).mapError(m -> name + ": " + m);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops, Map<String, T> prefix) {
                if (input.isEmpty()) {
                    return DataResult.success(prefix);
                }
                return codec.encodeStart(ops, input.get()).map(t -> {
                    prefix.put(name, t);
                    return prefix;
                }).mapError(m -> name + ": " + m);
            }

            @Override
            public String toString() {
                return "OptionalField[" + name + ": " + codec + "]";
            }
        };
    }
}
