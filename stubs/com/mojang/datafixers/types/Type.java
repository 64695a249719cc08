// Stand-in for DataFixerUpper's com.mojang.datafixers.types.Type: a data-fixer type description (never used here).
package com.mojang.datafixers.types;

/** The schema type of saved data; the stand-in host runs no data fixers. */
public abstract class Type<A> {
}
