// Stand-in for DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: builds record codecs from named fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One part of a record codec: a map codec for a field F plus the getter that takes it from O.
 * Use create(i -> i.group(a.fieldOf("a").forGetter(R::a), ...).apply(i, R::new)).
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    /** A part reading and writing F through the map codec, with F taken from O by the getter. */
    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> whole = builder.apply(new Instance<>());
        return whole.codec;
    }

    /** Host helper for Products: the whole record's part, decoding every field then building O. */
    public static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[],
            O> constructor) {
        MapCodec<O> whole = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.size()];
                StringBuilder errors = new StringBuilder();
                for (int i = 0; i < values.length; i++) {
                    DataResult<?> r = fields.get(i).codec.decode(ops, input);
                    if (r.isError()) {
                        errors.append(errors.isEmpty() ? "" : "; ").append(r.error().orElseThrow().message());
                        continue;
                    }
                    values[i] = r.getOrThrow();
                }
                if (!errors.isEmpty()) {
                    return DataResult.error(errors::toString);
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                DataResult<Map<String, T>> result = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> r = field.encodeInto(input, ops, prefix);
                    if (r.isError()) {
                        return r;
                    }
                }
                return result;
            }

            @Override
            public String toString() {
                return "RecordCodec" + fields.stream().map(f -> f.codec.toString()).toList();
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), whole);
    }

    private <T> DataResult<Map<String, T>> encodeInto(O input, DynamicOps<T> ops, Map<String, T> prefix) {
        return codec.encode(getter.apply(input), ops, prefix);
    }

    /** The builder's context, typed by the record O; group collects the field parts. */
    public static final class Instance<O> {
        /**
         * Only group arities 2, 3, 4, 5, 8 and 11 exist in this stub, so other field counts do not
         * compile against it; the real Instance offers group for one to sixteen parts.
         */
        public <F1, F2> Products.P2<O, F1, F2> group(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2) {
            return new Products.P2<>(t1, t2);
        }

        public <F1, F2, F3> Products.P3<O, F1, F2, F3> group(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O,
                F2> t2, RecordCodecBuilder<O, F3> t3) {
            return new Products.P3<>(t1, t2, t3);
        }

        public <F1, F2, F3, F4> Products.P4<O, F1, F2, F3, F4> group(RecordCodecBuilder<O, F1> t1,
                RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3, RecordCodecBuilder<O, F4> t4) {
            return new Products.P4<>(t1, t2, t3, t4);
        }

        public <F1, F2, F3, F4, F5> Products.P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> t1,
                RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3, RecordCodecBuilder<O, F4> t4,
                RecordCodecBuilder<O, F5> t5) {
            return new Products.P5<>(t1, t2, t3, t4, t5);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8> Products.P8<O, F1, F2, F3, F4, F5, F6, F7,
                F8> group(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3,
                RecordCodecBuilder<O, F4> t4, RecordCodecBuilder<O, F5> t5, RecordCodecBuilder<O, F6> t6,
                RecordCodecBuilder<O, F7> t7, RecordCodecBuilder<O, F8> t8) {
            return new Products.P8<>(t1, t2, t3, t4, t5, t6, t7, t8);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> Products.P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10,
                F11> group(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3,
                RecordCodecBuilder<O, F4> t4, RecordCodecBuilder<O, F5> t5, RecordCodecBuilder<O, F6> t6,
                RecordCodecBuilder<O, F7> t7, RecordCodecBuilder<O, F8> t8, RecordCodecBuilder<O, F9> t9,
                RecordCodecBuilder<O, F10> t10, RecordCodecBuilder<O, F11> t11) {
            return new Products.P11<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11);
        }
    }
}
