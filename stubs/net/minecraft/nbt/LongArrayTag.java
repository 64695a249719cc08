// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: an NBT array of longs.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.List;

/** A growable long array seen as a list of LongTags. */
public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<Long> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = values.get(i);
        }
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_LONG_ARRAY;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public LongTag get(int index) {
        return LongTag.valueOf(data[index]);
    }

    @Override
    public LongTag set(int index, LongTag tag) {
        long old = data[index];
        data[index] = tag.getAsLong();
        return LongTag.valueOf(old);
    }

    @Override
    public void add(int index, LongTag tag) {
        long[] grown = new long[data.length + 1];
        System.arraycopy(data, 0, grown, 0, index);
        grown[index] = tag.getAsLong();
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        data = grown;
    }

    @Override
    public LongTag remove(int index) {
        long old = data[index];
        long[] shrunk = new long[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return LongTag.valueOf(old);
    }

    @Override
    public void clear() {
        data = new long[0];
    }

    @Override
    public LongArrayTag copy() {
        return new LongArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof LongArrayTag t && Arrays.equals(t.data, data));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]).append("L");
        }
        return out.append(']').toString();
    }
}
