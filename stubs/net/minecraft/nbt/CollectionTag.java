// Stand-in for Minecraft's net.minecraft.nbt.CollectionTag: the common parent of list and array tags.
package net.minecraft.nbt;

import java.util.AbstractList;

/** A tag that is also a list of element tags. */
public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected CollectionTag() {
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof CollectionTag<?> c && c.getId() == getId() && super.equals(o));
    }

    @Override
    public int hashCode() {
        return super.hashCode() * 31 + getId();
    }
}
