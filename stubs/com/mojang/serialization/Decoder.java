// Stand-in for DataFixerUpper's com.mojang.serialization.Decoder: reads a value back from a format's data.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

/** Reads values of A from any format through its ops. */
public interface Decoder<A> {
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }
}
