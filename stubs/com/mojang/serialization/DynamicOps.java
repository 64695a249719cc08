// Stand-in for DataFixerUpper's com.mojang.serialization.DynamicOps: how a codec reads and writes one data format.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * The operations a codec needs over a format T: primitives, lists and string-keyed maps.
 * The map model is kept small: maps are plain ordered maps of field name to value.
 */
public interface DynamicOps<T> {
    /** The format's "nothing" value. */
    T empty();

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> values);

    /** Host model: builds a map value from field names to values, in order. */
    T createMap(Map<String, T> fields);

    DataResult<Number> getNumberValue(T input);

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.doubleValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    /** Host model: reads a map value as field names to values, in order. */
    DataResult<Map<String, T>> getMapValues(T input);
}
