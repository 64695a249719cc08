// Stand-in for Minecraft's net.minecraft.nbt.ByteArrayTag: an NBT array of bytes.
package net.minecraft.nbt;

import java.util.Arrays;

/** A growable byte array seen as a list of ByteTags. */
public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    /**
     * The array is kept without copying, as in Minecraft; the game's class also has a constructor
     * taking a List of Byte, which this stub lacks.
     */
    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override
    public byte getId() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public ByteTag get(int index) {
        return ByteTag.valueOf(data[index]);
    }

    @Override
    public ByteTag set(int index, ByteTag tag) {
        byte old = data[index];
        data[index] = tag.getAsByte();
        return ByteTag.valueOf(old);
    }

    @Override
    public void add(int index, ByteTag tag) {
        byte[] grown = new byte[data.length + 1];
        System.arraycopy(data, 0, grown, 0, index);
        grown[index] = tag.getAsByte();
        System.arraycopy(data, index, grown, index + 1, data.length - index);
        data = grown;
    }

    @Override
    public ByteTag remove(int index) {
        byte old = data[index];
        byte[] shrunk = new byte[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, index);
        System.arraycopy(data, index + 1, shrunk, index, data.length - index - 1);
        data = shrunk;
        return ByteTag.valueOf(old);
    }

    @Override
    public void clear() {
        data = new byte[0];
    }

    @Override
    public ByteArrayTag copy() {
        return new ByteArrayTag(data.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof ByteArrayTag t && Arrays.equals(t.data, data));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            out.append(i == 0 ? "" : ",").append(data[i]).append("B");
        }
        return out.append(']').toString();
    }
}
