// Stand-in for DataFixerUpper's com.mojang.datafixers.Products: the groups of record fields a RecordCodecBuilder collects.
package com.mojang.datafixers;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function8;
import com.mojang.datafixers.util.Function11;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import java.util.function.BiFunction;

/** Field groups of 1 to 11 record-builder parts; apply turns a group into the whole record's builder. */
public final class Products {
    /**
     * This stub offers groups of only 2, 3, 4, 5, 8 and 11 parts, while the real Products has
     * group types for one to sixteen parts.
     */
    private Products() {
    }

    /** A group of 2 field(s) of O. */
    public static final class P2<O, F1, F2> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P2(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2) {
            this.fields = List.of(t1, t2);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, BiFunction<F1, F2, O> function) {
            // The instance argument is ignored, and the record part is built straight from the
            // field list; the real apply combines the parts through the instance's applicative
            // operations.
            return RecordCodecBuilder.build(fields, v -> function.apply((F1) v[0], (F2) v[1]));
        }
    }

    /** A group of 3 field(s) of O. */
    public static final class P3<O, F1, F2, F3> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P3(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3) {
            this.fields = List.of(t1, t2, t3);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function3<F1, F2, F3,
                O> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2]));
        }
    }

    /** A group of 4 field(s) of O. */
    public static final class P4<O, F1, F2, F3, F4> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P4(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3,
                RecordCodecBuilder<O, F4> t4) {
            this.fields = List.of(t1, t2, t3, t4);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function4<F1, F2, F3, F4,
                O> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3]));
        }
    }

    /** A group of 5 field(s) of O. */
    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P5(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3,
                RecordCodecBuilder<O, F4> t4, RecordCodecBuilder<O, F5> t5) {
            this.fields = List.of(t1, t2, t3, t4, t5);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function5<F1, F2, F3, F4, F5,
                O> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3],
                    (F5) v[4]));
        }
    }

    /** A group of 8 field(s) of O. */
    public static final class P8<O, F1, F2, F3, F4, F5, F6, F7, F8> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P8(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3,
                RecordCodecBuilder<O, F4> t4, RecordCodecBuilder<O, F5> t5, RecordCodecBuilder<O, F6> t6,
                RecordCodecBuilder<O, F7> t7, RecordCodecBuilder<O, F8> t8) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function8<F1, F2, F3, F4, F5,
                F6, F7, F8, O> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3],
                    (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7]));
        }
    }

    /** A group of 11 field(s) of O. */
    public static final class P11<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, F11> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        public P11(RecordCodecBuilder<O, F1> t1, RecordCodecBuilder<O, F2> t2, RecordCodecBuilder<O, F3> t3,
                RecordCodecBuilder<O, F4> t4, RecordCodecBuilder<O, F5> t5, RecordCodecBuilder<O, F6> t6,
                RecordCodecBuilder<O, F7> t7, RecordCodecBuilder<O, F8> t8, RecordCodecBuilder<O, F9> t9,
                RecordCodecBuilder<O, F10> t10, RecordCodecBuilder<O, F11> t11) {
            this.fields = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11);
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(RecordCodecBuilder.Instance<O> instance, Function11<F1, F2, F3, F4, F5,
                F6, F7, F8, F9, F10, F11, O> function) {
            return RecordCodecBuilder.build(fields, v -> function.apply((F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3],
                    (F5) v[4], (F6) v[5], (F7) v[6], (F8) v[7], (F9) v[8], (F10) v[9], (F11) v[10]));
        }
    }
}
