// Stand-in for Minecraft's net.minecraft.util.StringRepresentable: values with a stable lowercase name.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.datafixers.util.Pair;
import java.util.function.Supplier;

/** A value (usually an enum constant) saved under its serialized name. */
public interface StringRepresentable {
    String getSerializedName();

    /** A codec for an enum whose constants are StringRepresentable, by serialized name. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    /** Reads and writes enum constants by serialized name. */
    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final E[] values;

        public EnumCodec(E[] values) {
            this.values = values;
        }

        public E byName(String name) {
            for (E e : values) {
                if (e.getSerializedName().equals(name)) {
                    return e;
                }
            }
            return null;
        }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(ops.createString(input.getSerializedName()));
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(s -> {
                E e = byName(s);
                return e != null ? DataResult.success(Pair.of(e, ops.empty()))
                        : DataResult.error(() -> "Unknown element name: " + s);
            });
        }
    }
}
