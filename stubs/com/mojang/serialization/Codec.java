// Stand-in for DataFixerUpper's com.mojang.serialization.Codec: a two-way converter between values and formats.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** Encodes values of A into any format and decodes them back. */
public interface Codec<A> extends Encoder<A>, Decoder<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(String input, DynamicOps<T> ops, T prefix) {
            // The prefix is ignored here, as it is in BOOL and in the numeric codecs below; the
            // real primitive codecs merge into the prefix and give an error when it is not the
            // format's empty value.
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<Pair<String, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).map(s -> Pair.of(s, ops.empty()));
        }

        @Override
        public String toString() {
            return "String";
        }
    };
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Boolean input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Pair<Boolean, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(b -> Pair.of(b, ops.empty()));
        }

        @Override
        public String toString() {
            return "Bool";
        }
    };
    Codec<Integer> INT = numeric("Int", Number::intValue);
    Codec<Long> LONG = numeric("Long", Number::longValue);

    /** A codec for a boxed number type, written with the format's numeric form. */
    private static <N extends Number> Codec<N> numeric(String name, Function<Number, N> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(N input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(ops.createNumeric(input));
            }

            @Override
            public <T> DataResult<Pair<N, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(n -> Pair.of(convert.apply(n), ops.empty()));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** A codec that writes nothing and always reads the given value. */
    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return MapCodec.unit(value).codec();
    }

    /** A codec created on first use, for recursive or late-bound codecs. */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> supplier) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> get() {
                if (codec == null) {
                    codec = supplier.get();
                }
                return codec;
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return get().encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }
        };
    }

    static <E> Codec<List<E>> list(Codec<E> element) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(List<E> input, DynamicOps<T> ops, T prefix) {
                List<T> out = new ArrayList<>(input.size());
                for (E e : input) {
                    DataResult<T> r = element.encodeStart(ops, e);
                    if (r.isError()) {
                        return DataResult.error(() -> r.error().orElseThrow().message());
                    }
                    out.add(r.getOrThrow());
                }
                // The prefix is ignored, so the list is always a new value; the real list codec
                // merges the encoded elements into the prefix.
                return DataResult.success(ops.createList(out.stream()));
            }

            @Override
            public <T> DataResult<Pair<List<E>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<E> out = new ArrayList<>();
                    StringBuilder errors = new StringBuilder();
                    for (Iterator<T> it = stream.iterator(); it.hasNext(); ) {
                        DataResult<E> r = element.parse(ops, it.next());
                        r.resultOrPartial(m -> errors.append(errors.isEmpty() ? "" : "; ").append(m)).ifPresent(out::add);
                    }
                    Pair<List<E>, T> pair = Pair.of(out, ops.empty());
                    return errors.isEmpty() ? DataResult.success(pair) : DataResult.error(errors::toString, pair);
                });
            }

            @Override
            public String toString() {
                return "List[" + element + "]";
            }
        };
    }

    /** A map codec whose keys are written as strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
                Map<String, T> out = new LinkedHashMap<>();
                for (Map.Entry<K, V> e : input.entrySet()) {
                    // Each key must encode to a string value, and decode rebuilds each key with
                    // createString; the real unbounded map codec hands encoded keys to the
                    // format's map builder as they are and merges the entries into the prefix,
                    // which this stub ignores.
                    DataResult<String> key = keyCodec.encodeStart(ops, e.getKey()).flatMap(ops::getStringValue);
                    DataResult<T> value = valueCodec.encodeStart(ops, e.getValue());
                    if (key.isError() || value.isError()) {
                        return DataResult.error(() -> "Cannot encode map entry " + e.getKey() + ": "
                                + key.error().map(DataResult.Error::message).orElse("")
                                + value.error().map(DataResult.Error::message).orElse(""));
                    }
                    out.put(key.getOrThrow(), value.getOrThrow());
                }
                return DataResult.success(ops.createMap(out));
            }

            @Override
            public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
                return ops.getMapValues(input).flatMap(map -> {
                    Map<K, V> out = new LinkedHashMap<>();
                    for (Map.Entry<String, T> e : map.entrySet()) {
                        DataResult<K> key = keyCodec.parse(ops, ops.createString(e.getKey()));
                        DataResult<V> value = valueCodec.parse(ops, e.getValue());
                        if (key.isError() || value.isError()) {
                            return DataResult.error(() -> "Cannot decode map entry " + e.getKey());
                        }
                        out.put(key.getOrThrow(), value.getOrThrow());
                    }
                    return DataResult.success(Pair.of(out, ops.empty()));
                });
            }
        };
    }

    static Codec<Integer> intRange(int min, int max) {
        Function<Integer, DataResult<Integer>> check = v -> v >= min && v <= max
                ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + min + ":" + max + "]");
        return INT.flatXmap(check, check);
    }

    default Codec<List<A>> listOf() {
        return list(this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
                return from.apply(input).flatMap(a -> self.encode((A) a, ops, prefix));
            }

            @Override
            public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
                return self.decode(ops, input).flatMap(p -> to.apply(p.getFirst())
                        .map(s -> Pair.of((S) s, p.getSecond())));
            }

            @Override
            public String toString() {
                return self + "[mapped]";
            }
        };
    }

    /** This codec as the value of one named field. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.optionalField(name, this);
    }

    /** A field that may be missing (read as the default) and is left out when it holds the default. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> a == null || a.equals(defaultValue) ? Optional.empty() : Optional.of(a));
    }
}
