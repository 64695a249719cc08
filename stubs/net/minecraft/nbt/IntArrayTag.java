// Stand-in for Minecraft's net.minecraft.nbt.IntArrayTag: an NBT array of ints.
package net.minecraft.nbt;

import java.util.Arrays;

/** A growable int array seen as a list of IntTags. */
public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public int[] getAsIntArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_INT_ARRAY;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public IntTag get(int index) {
        return IntTag.valueOf(data[index]);
    }

    @Override
    public IntTag set(int index, IntTag tag) {
        int old = data[index];
        data[index] = tag.getAsInt();
        return IntTag.valueOf(old);
    }

    @Override
    public void add(int index, IntTag tag) {
        int[] grown = new int[data.length + 1];
        System.arraycopy(data, 0, grown, 0, index);
        grown[index] = tag.getAsInt();
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        data = grown;
    }

    @Override
    public IntTag remove(int index) {
        int old = data[index];
        int[] shrunk = new int[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return IntTag.valueOf(old);
    }

    @Override
    public void clear() {
        data = new int[0];
    }

    @Override
    public IntArrayTag copy() {
        return new IntArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof IntArrayTag t && Arrays.equals(t.data, data));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]);
        }
        return out.append(']').toString();
    }
}
