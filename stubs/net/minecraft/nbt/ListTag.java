// Stand-in for Minecraft's net.minecraft.nbt.ListTag: an NBT list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** A list of tags, typed by its first element; typed getters answer defaults for missing or other-typed entries. */
public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), TAG_END);
    }

    ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return type;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.set(index, tag);
        updateType(tag);
        return old;
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
        updateType(tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) {
            type = TAG_END;
        }
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = TAG_END;
    }

    /**
     * Only the first element sets the list type here, and later tags of another type are still
     * added; Minecraft's add and set throw UnsupportedOperationException on such a type mismatch.
     */
    private void updateType(Tag tag) {
        if (type == TAG_END) {
            type = tag.getId();
        }
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public double getDouble(int index) {
        return index >= 0 && index < size() && get(index) instanceof DoubleTag t ? t.getAsDouble() : 0.0;
    }

    public float getFloat(int index) {
        return index >= 0 && index < size() && get(index) instanceof FloatTag t ? t.getAsFloat() : 0.0F;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) {
            copy.add(t.copy());
        }
        return new ListTag(copy, type);
    }

    @Override
    public String toString() {
        return list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
