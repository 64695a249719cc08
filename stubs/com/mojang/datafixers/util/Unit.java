// Stand-in for DataFixerUpper's com.mojang.datafixers.util.Unit: the single "no value" value.
package com.mojang.datafixers.util;

/** The one value of a type with no information. */
public enum Unit {
    INSTANCE
}
