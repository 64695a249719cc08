// Stand-in for Minecraft's net.minecraft.network.FriendlyByteBuf: a netty buffer with Minecraft's var-int, string and position helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UncheckedIOException;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/** A ByteBuf that delegates every netty call to the buffer it wraps and adds Minecraft's helpers. */
public class FriendlyByteBuf extends ByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** Reads an int written in 1 to 5 bytes. */
    public int readVarInt() {
        return VarInt.read(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        VarInt.write(source, value);
        return this;
    }

    /** Reads a long written in 1 to 10 bytes. */
    public long readVarLong() {
        return VarLong.read(source);
    }

    public FriendlyByteBuf writeVarLong(long value) {
        VarLong.write(source, value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(int maxLength) {
        return Utf8String.read(source, maxLength);
    }

    public FriendlyByteBuf writeUtf(String value) {
        return writeUtf(value, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(String value, int maxLength) {
        Utf8String.write(source, value, maxLength);
        return this;
    }

    /** A position packed in one long. */
    public BlockPos readBlockPos() {
        return BlockPos.of(source.readLong());
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        source.writeLong(pos.asLong());
        return this;
    }

    public ResourceLocation readResourceLocation() {
        return ResourceLocation.parse(readUtf(MAX_STRING_LENGTH));
    }

    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) {
        return writeUtf(id.toString());
    }

    /** Writes the tag's type id, then its binary NBT form; null is written as an end tag. */
    public static void writeNbt(ByteBuf buffer, @Nullable Tag tag) {
        Tag value = tag == null ? EndTag.INSTANCE : tag;
        try {
            DataOutput out = new ByteBufOutputStream(buffer);
            out.writeByte(value.getId());
            writeTag(out, value, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a compound tag written by {@link #writeNbt(ByteBuf, Tag)}: null for an end tag. */
    @Nullable
    public static CompoundTag readNbt(ByteBuf buffer) {
        Tag tag = readAnyTag(buffer);
        if (tag instanceof EndTag) {
            return null;
        }
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IllegalStateException("Not a compound tag: " + tag);
    }

    /** Host-internal: reads any tag written by {@link #writeNbt(ByteBuf, Tag)}, an end tag for null. */
    public static Tag readAnyTag(ByteBuf buffer) {
        try {
            DataInput in = new ByteBufInputStream(buffer);
            return readTag(in, in.readByte(), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void writeTag(DataOutput out, Tag tag, int depth) throws IOException {
        if (depth > Tag.MAX_DEPTH) {
            throw new IllegalStateException("NBT nested deeper than " + Tag.MAX_DEPTH);
        }
        switch (tag.getId()) {
            case Tag.TAG_END -> { }
            case Tag.TAG_BYTE -> out.writeByte(((NumericTag) tag).getAsByte());
            case Tag.TAG_SHORT -> out.writeShort(((NumericTag) tag).getAsShort());
            case Tag.TAG_INT -> out.writeInt(((NumericTag) tag).getAsInt());
            case Tag.TAG_LONG -> out.writeLong(((NumericTag) tag).getAsLong());
            case Tag.TAG_FLOAT -> out.writeFloat(((NumericTag) tag).getAsFloat());
            case Tag.TAG_DOUBLE -> out.writeDouble(((NumericTag) tag).getAsDouble());
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] bytes = ((ByteArrayTag) tag).getAsByteArray();
                out.writeInt(bytes.length);
                out.write(bytes);
            }
            case Tag.TAG_STRING -> out.writeUTF(tag.getAsString());
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.isEmpty() ? Tag.TAG_END : list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list) {
                    writeTag(out, element, depth + 1);
                }
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = (CompoundTag) tag;
                for (String key : compound.getAllKeys()) {
                    Tag value = compound.get(key);
                    out.writeByte(value.getId());
                    out.writeUTF(key);
                    writeTag(out, value, depth + 1);
                }
                out.writeByte(Tag.TAG_END);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] values = ((IntArrayTag) tag).getAsIntArray();
                out.writeInt(values.length);
                for (int value : values) {
                    out.writeInt(value);
                }
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] values = ((LongArrayTag) tag).getAsLongArray();
                out.writeInt(values.length);
                for (long value : values) {
                    out.writeLong(value);
                }
            }
            default -> throw new IllegalStateException("Unknown tag type " + tag.getId());
        }
    }

    private static Tag readTag(DataInput in, byte type, int depth) throws IOException {
        if (depth > Tag.MAX_DEPTH) {
            throw new IllegalStateException("NBT nested deeper than " + Tag.MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_END -> {
                return EndTag.INSTANCE;
            }
            case Tag.TAG_BYTE -> {
                return ByteTag.valueOf(in.readByte());
            }
            case Tag.TAG_SHORT -> {
                return ShortTag.valueOf(in.readShort());
            }
            case Tag.TAG_INT -> {
                return IntTag.valueOf(in.readInt());
            }
            case Tag.TAG_LONG -> {
                return LongTag.valueOf(in.readLong());
            }
            case Tag.TAG_FLOAT -> {
                return FloatTag.valueOf(in.readFloat());
            }
            case Tag.TAG_DOUBLE -> {
                return DoubleTag.valueOf(in.readDouble());
            }
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_STRING -> {
                return StringTag.valueOf(in.readUTF());
            }
            case Tag.TAG_LIST -> {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readTag(in, elementType, depth + 1));
                }
                return list;
            }
            case Tag.TAG_COMPOUND -> {
                CompoundTag compound = new CompoundTag();
                for (byte entryType = in.readByte(); entryType != Tag.TAG_END; entryType = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readTag(in, entryType, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readLong();
                }
                return new LongArrayTag(values);
            }
            default -> throw new IllegalStateException("Unknown tag type " + type);
        }
    }

    @Override
    public ByteBufAllocator alloc() {
        return source.alloc();
    }

    @Override
    public byte[] array() {
        return source.array();
    }

    @Override
    public int arrayOffset() {
        return source.arrayOffset();
    }

    @Override
    public ByteBuf asReadOnly() {
        return source.asReadOnly();
    }

    @Override
    public int bytesBefore(byte p0) {
        return source.bytesBefore(p0);
    }

    @Override
    public int bytesBefore(int p0, byte p1) {
        return source.bytesBefore(p0, p1);
    }

    @Override
    public int bytesBefore(int p0, int p1, byte p2) {
        return source.bytesBefore(p0, p1, p2);
    }

    @Override
    public int capacity() {
        return source.capacity();
    }

    @Override
    public FriendlyByteBuf capacity(int p0) {
        source.capacity(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf clear() {
        source.clear();
        return this;
    }

    @Override
    public int compareTo(ByteBuf p0) {
        return source.compareTo(p0);
    }

    @Override
    public ByteBuf copy() {
        return source.copy();
    }

    @Override
    public ByteBuf copy(int p0, int p1) {
        return source.copy(p0, p1);
    }

    @Override
    public FriendlyByteBuf discardReadBytes() {
        source.discardReadBytes();
        return this;
    }

    @Override
    public FriendlyByteBuf discardSomeReadBytes() {
        source.discardSomeReadBytes();
        return this;
    }

    @Override
    public ByteBuf duplicate() {
        return source.duplicate();
    }

    @Override
    public int ensureWritable(int p0, boolean p1) {
        return source.ensureWritable(p0, p1);
    }

    @Override
    public FriendlyByteBuf ensureWritable(int p0) {
        source.ensureWritable(p0);
        return this;
    }

    @Override
    public boolean equals(Object p0) {
        return source.equals(p0);
    }

    @Override
    public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByte(p0, p1, p2);
    }

    @Override
    public int forEachByte(io.netty.util.ByteProcessor p0) {
        return source.forEachByte(p0);
    }

    @Override
    public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) {
        return source.forEachByteDesc(p0, p1, p2);
    }

    @Override
    public int forEachByteDesc(io.netty.util.ByteProcessor p0) {
        return source.forEachByteDesc(p0);
    }

    @Override
    public boolean getBoolean(int p0) {
        return source.getBoolean(p0);
    }

    @Override
    public byte getByte(int p0) {
        return source.getByte(p0);
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, byte[] p1, int p2, int p3) {
        source.getBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, byte[] p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) {
        source.getBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, ByteBuf p1, int p2) {
        source.getBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, ByteBuf p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, java.io.OutputStream p1, int p2) throws java.io.IOException {
        source.getBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf getBytes(int p0, java.nio.ByteBuffer p1) {
        source.getBytes(p0, p1);
        return this;
    }

    @Override
    public int getBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException {
        return source.getBytes(p0, p1, p2, p3);
    }

    @Override
    public int getBytes(int p0, java.nio.channels.GatheringByteChannel p1, int p2) throws java.io.IOException {
        return source.getBytes(p0, p1, p2);
    }

    @Override
    public char getChar(int p0) {
        return source.getChar(p0);
    }

    @Override
    public java.lang.CharSequence getCharSequence(int p0, int p1, java.nio.charset.Charset p2) {
        return source.getCharSequence(p0, p1, p2);
    }

    @Override
    public double getDouble(int p0) {
        return source.getDouble(p0);
    }

    @Override
    public float getFloat(int p0) {
        return source.getFloat(p0);
    }

    @Override
    public int getInt(int p0) {
        return source.getInt(p0);
    }

    @Override
    public int getIntLE(int p0) {
        return source.getIntLE(p0);
    }

    @Override
    public long getLong(int p0) {
        return source.getLong(p0);
    }

    @Override
    public long getLongLE(int p0) {
        return source.getLongLE(p0);
    }

    @Override
    public int getMedium(int p0) {
        return source.getMedium(p0);
    }

    @Override
    public int getMediumLE(int p0) {
        return source.getMediumLE(p0);
    }

    @Override
    public short getShort(int p0) {
        return source.getShort(p0);
    }

    @Override
    public short getShortLE(int p0) {
        return source.getShortLE(p0);
    }

    @Override
    public short getUnsignedByte(int p0) {
        return source.getUnsignedByte(p0);
    }

    @Override
    public long getUnsignedInt(int p0) {
        return source.getUnsignedInt(p0);
    }

    @Override
    public long getUnsignedIntLE(int p0) {
        return source.getUnsignedIntLE(p0);
    }

    @Override
    public int getUnsignedMedium(int p0) {
        return source.getUnsignedMedium(p0);
    }

    @Override
    public int getUnsignedMediumLE(int p0) {
        return source.getUnsignedMediumLE(p0);
    }

    @Override
    public int getUnsignedShort(int p0) {
        return source.getUnsignedShort(p0);
    }

    @Override
    public int getUnsignedShortLE(int p0) {
        return source.getUnsignedShortLE(p0);
    }

    @Override
    public boolean hasArray() {
        return source.hasArray();
    }

    @Override
    public boolean hasMemoryAddress() {
        return source.hasMemoryAddress();
    }

    @Override
    public int hashCode() {
        return source.hashCode();
    }

    @Override
    public int indexOf(int p0, int p1, byte p2) {
        return source.indexOf(p0, p1, p2);
    }

    @Override
    public java.nio.ByteBuffer internalNioBuffer(int p0, int p1) {
        return source.internalNioBuffer(p0, p1);
    }

    @Override
    public boolean isDirect() {
        return source.isDirect();
    }

    @Override
    public boolean isReadOnly() {
        return source.isReadOnly();
    }

    @Override
    public boolean isReadable() {
        return source.isReadable();
    }

    @Override
    public boolean isReadable(int p0) {
        return source.isReadable(p0);
    }

    @Override
    public boolean isWritable() {
        return source.isWritable();
    }

    @Override
    public boolean isWritable(int p0) {
        return source.isWritable(p0);
    }

    @Override
    public FriendlyByteBuf markReaderIndex() {
        source.markReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf markWriterIndex() {
        source.markWriterIndex();
        return this;
    }

    @Override
    public int maxCapacity() {
        return source.maxCapacity();
    }

    @Override
    public int maxWritableBytes() {
        return source.maxWritableBytes();
    }

    @Override
    public long memoryAddress() {
        return source.memoryAddress();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer() {
        return source.nioBuffer();
    }

    @Override
    public java.nio.ByteBuffer nioBuffer(int p0, int p1) {
        return source.nioBuffer(p0, p1);
    }

    @Override
    public int nioBufferCount() {
        return source.nioBufferCount();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers() {
        return source.nioBuffers();
    }

    @Override
    public java.nio.ByteBuffer[] nioBuffers(int p0, int p1) {
        return source.nioBuffers(p0, p1);
    }

    @Override
    public java.nio.ByteOrder order() {
        return source.order();
    }

    @Override
    public ByteBuf order(java.nio.ByteOrder p0) {
        return source.order(p0);
    }

    @Override
    public boolean readBoolean() {
        return source.readBoolean();
    }

    @Override
    public byte readByte() {
        return source.readByte();
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] p0, int p1, int p2) {
        source.readBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(byte[] p0) {
        source.readBytes(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf p0, int p1, int p2) {
        source.readBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf p0, int p1) {
        source.readBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(ByteBuf p0) {
        source.readBytes(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.io.OutputStream p0, int p1) throws java.io.IOException {
        source.readBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf readBytes(java.nio.ByteBuffer p0) {
        source.readBytes(p0);
        return this;
    }

    @Override
    public int readBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException {
        return source.readBytes(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf readBytes(int p0) {
        source.readBytes(p0);
        return this;
    }

    @Override
    public int readBytes(java.nio.channels.GatheringByteChannel p0, int p1) throws java.io.IOException {
        return source.readBytes(p0, p1);
    }

    @Override
    public char readChar() {
        return source.readChar();
    }

    @Override
    public java.lang.CharSequence readCharSequence(int p0, java.nio.charset.Charset p1) {
        return source.readCharSequence(p0, p1);
    }

    @Override
    public double readDouble() {
        return source.readDouble();
    }

    @Override
    public float readFloat() {
        return source.readFloat();
    }

    @Override
    public int readInt() {
        return source.readInt();
    }

    @Override
    public int readIntLE() {
        return source.readIntLE();
    }

    @Override
    public long readLong() {
        return source.readLong();
    }

    @Override
    public long readLongLE() {
        return source.readLongLE();
    }

    @Override
    public int readMedium() {
        return source.readMedium();
    }

    @Override
    public int readMediumLE() {
        return source.readMediumLE();
    }

    @Override
    public FriendlyByteBuf readRetainedSlice(int p0) {
        source.readRetainedSlice(p0);
        return this;
    }

    @Override
    public short readShort() {
        return source.readShort();
    }

    @Override
    public short readShortLE() {
        return source.readShortLE();
    }

    @Override
    public FriendlyByteBuf readSlice(int p0) {
        source.readSlice(p0);
        return this;
    }

    @Override
    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    @Override
    public long readUnsignedInt() {
        return source.readUnsignedInt();
    }

    @Override
    public long readUnsignedIntLE() {
        return source.readUnsignedIntLE();
    }

    @Override
    public int readUnsignedMedium() {
        return source.readUnsignedMedium();
    }

    @Override
    public int readUnsignedMediumLE() {
        return source.readUnsignedMediumLE();
    }

    @Override
    public int readUnsignedShort() {
        return source.readUnsignedShort();
    }

    @Override
    public int readUnsignedShortLE() {
        return source.readUnsignedShortLE();
    }

    @Override
    public int readableBytes() {
        return source.readableBytes();
    }

    @Override
    public int readerIndex() {
        return source.readerIndex();
    }

    @Override
    public FriendlyByteBuf readerIndex(int p0) {
        source.readerIndex(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf resetReaderIndex() {
        source.resetReaderIndex();
        return this;
    }

    @Override
    public FriendlyByteBuf resetWriterIndex() {
        source.resetWriterIndex();
        return this;
    }

    @Override
    public int refCnt() {
        return source.refCnt();
    }

    @Override
    public boolean release() {
        return source.release();
    }

    @Override
    public boolean release(int decrement) {
        return source.release(decrement);
    }

    @Override
    public FriendlyByteBuf retain() {
        source.retain();
        return this;
    }

    @Override
    public FriendlyByteBuf retain(int p0) {
        source.retain(p0);
        return this;
    }

    @Override
    public ByteBuf retainedDuplicate() {
        return source.retainedDuplicate();
    }

    @Override
    public ByteBuf retainedSlice() {
        return source.retainedSlice();
    }

    @Override
    public ByteBuf retainedSlice(int p0, int p1) {
        return source.retainedSlice(p0, p1);
    }

    @Override
    public FriendlyByteBuf setBoolean(int p0, boolean p1) {
        source.setBoolean(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setByte(int p0, int p1) {
        source.setByte(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, byte[] p1, int p2, int p3) {
        source.setBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, byte[] p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) {
        source.setBytes(p0, p1, p2, p3);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, ByteBuf p1, int p2) {
        source.setBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, ByteBuf p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public int setBytes(int p0, java.io.InputStream p1, int p2) throws java.io.IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf setBytes(int p0, java.nio.ByteBuffer p1) {
        source.setBytes(p0, p1);
        return this;
    }

    @Override
    public int setBytes(int p0, java.nio.channels.FileChannel p1, long p2, int p3) throws java.io.IOException {
        return source.setBytes(p0, p1, p2, p3);
    }

    @Override
    public int setBytes(int p0, java.nio.channels.ScatteringByteChannel p1, int p2) throws java.io.IOException {
        return source.setBytes(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf setChar(int p0, int p1) {
        source.setChar(p0, p1);
        return this;
    }

    @Override
    public int setCharSequence(int p0, java.lang.CharSequence p1, java.nio.charset.Charset p2) {
        return source.setCharSequence(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf setDouble(int p0, double p1) {
        source.setDouble(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setFloat(int p0, float p1) {
        source.setFloat(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIndex(int p0, int p1) {
        source.setIndex(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setInt(int p0, int p1) {
        source.setInt(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setIntLE(int p0, int p1) {
        source.setIntLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLong(int p0, long p1) {
        source.setLong(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setLongLE(int p0, long p1) {
        source.setLongLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMedium(int p0, int p1) {
        source.setMedium(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setMediumLE(int p0, int p1) {
        source.setMediumLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShort(int p0, int p1) {
        source.setShort(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setShortLE(int p0, int p1) {
        source.setShortLE(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf setZero(int p0, int p1) {
        source.setZero(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf skipBytes(int p0) {
        source.skipBytes(p0);
        return this;
    }

    @Override
    public ByteBuf slice() {
        return source.slice();
    }

    @Override
    public ByteBuf slice(int p0, int p1) {
        return source.slice(p0, p1);
    }

    @Override
    public String toString() {
        return source.toString();
    }

    @Override
    public String toString(java.nio.charset.Charset p0) {
        return source.toString(p0);
    }

    @Override
    public String toString(int p0, int p1, java.nio.charset.Charset p2) {
        return source.toString(p0, p1, p2);
    }

    @Override
    public FriendlyByteBuf touch() {
        source.touch();
        return this;
    }

    @Override
    public FriendlyByteBuf touch(Object p0) {
        source.touch(p0);
        return this;
    }

    @Override
    public ByteBuf unwrap() {
        return source.unwrap();
    }

    @Override
    public int writableBytes() {
        return source.writableBytes();
    }

    @Override
    public FriendlyByteBuf writeBoolean(boolean p0) {
        source.writeBoolean(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeByte(int p0) {
        source.writeByte(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] p0, int p1, int p2) {
        source.writeBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(byte[] p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf p0, int p1, int p2) {
        source.writeBytes(p0, p1, p2);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf p0, int p1) {
        source.writeBytes(p0, p1);
        return this;
    }

    @Override
    public FriendlyByteBuf writeBytes(ByteBuf p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public int writeBytes(java.io.InputStream p0, int p1) throws java.io.IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public FriendlyByteBuf writeBytes(java.nio.ByteBuffer p0) {
        source.writeBytes(p0);
        return this;
    }

    @Override
    public int writeBytes(java.nio.channels.FileChannel p0, long p1, int p2) throws java.io.IOException {
        return source.writeBytes(p0, p1, p2);
    }

    @Override
    public int writeBytes(java.nio.channels.ScatteringByteChannel p0, int p1) throws java.io.IOException {
        return source.writeBytes(p0, p1);
    }

    @Override
    public FriendlyByteBuf writeChar(int p0) {
        source.writeChar(p0);
        return this;
    }

    @Override
    public int writeCharSequence(java.lang.CharSequence p0, java.nio.charset.Charset p1) {
        return source.writeCharSequence(p0, p1);
    }

    @Override
    public FriendlyByteBuf writeDouble(double p0) {
        source.writeDouble(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeFloat(float p0) {
        source.writeFloat(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeInt(int p0) {
        source.writeInt(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeIntLE(int p0) {
        source.writeIntLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLong(long p0) {
        source.writeLong(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeLongLE(long p0) {
        source.writeLongLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMedium(int p0) {
        source.writeMedium(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeMediumLE(int p0) {
        source.writeMediumLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShort(int p0) {
        source.writeShort(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeShortLE(int p0) {
        source.writeShortLE(p0);
        return this;
    }

    @Override
    public FriendlyByteBuf writeZero(int p0) {
        source.writeZero(p0);
        return this;
    }

    @Override
    public int writerIndex() {
        return source.writerIndex();
    }

    @Override
    public FriendlyByteBuf writerIndex(int p0) {
        source.writerIndex(p0);
        return this;
    }
}
