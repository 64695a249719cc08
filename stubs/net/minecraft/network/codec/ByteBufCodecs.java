// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: the basic stream codecs over a netty buffer.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

/** Codecs for numbers, strings, lists, optionals and values with a serialization codec. */
public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    /** Strings of at most {@code maxLength} characters. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, value) -> Utf8String.write(buf, value, maxLength),
                buf -> Utf8String.read(buf, maxLength));
    }

    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(FriendlyByteBuf::writeNbt, buf -> {
        CompoundTag tag = FriendlyByteBuf.readNbt(buf);
        // A missing tag decodes to an empty compound here. Minecraft's COMPOUND_TAG throws on any
        // tag that is not a compound, including an absent one.
        return tag == null ? new CompoundTag() : tag;
    });

    /** A value with a serialization codec, sent as the NBT tag the codec makes of it. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of((buf, value) -> FriendlyByteBuf.writeNbt(buf, encode(codec, NbtOps.INSTANCE, value)),
                buf -> decode(codec, NbtOps.INSTANCE, FriendlyByteBuf.readAnyTag(buf)));
    }

    private static <T> Tag encode(Codec<T> codec, DynamicOps<Tag> ops, T value) {
        // Failures throw IllegalStateException here, where Minecraft throws netty's
        // EncoderException and DecoderException.
        return codec.encodeStart(ops, value)
                .getOrThrow(message -> new IllegalStateException("Failed to encode: " + message + " " + value));
    }

    private static <T> T decode(Codec<T> codec, DynamicOps<Tag> ops, Tag tag) {
        return codec.parse(ops, tag instanceof EndTag ? ops.empty() : tag)
                .getOrThrow(message -> new IllegalStateException("Failed to decode: " + message + " " + tag));
    }

    /** A presence flag, then the value if present. */
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec) {
        return collection(factory, codec, Integer.MAX_VALUE);
    }

    /** A var-int count, then each element. */
    static <B extends ByteBuf, V, C extends Collection<V>> StreamCodec<B, C> collection(
            IntFunction<C> factory, StreamCodec<? super B, V> codec, int maxSize) {
        return StreamCodec.of((buf, values) -> {
            checkSize(values.size(), maxSize);
            VarInt.write(buf, values.size());
            for (V value : values) {
                codec.encode(buf, value);
            }
        }, buf -> {
            int size = checkSize(VarInt.read(buf), maxSize);
            C values = factory.apply(Math.min(size, 65536));
            for (int i = 0; i < size; i++) {
                values.add(codec.decode(buf));
            }
            return values;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return codec -> collection(ArrayList::new, codec);
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> collection(ArrayList::new, codec, maxSize);
    }

    private static int checkSize(int size, int maxSize) {
        // Negative counts are rejected here too, while Minecraft checks only the upper bound.
        // Minecraft also throws netty's EncoderException or DecoderException rather than
        // IllegalStateException.
        if (size < 0 || size > maxSize) {
            throw new IllegalStateException(size + " elements exceed the allowed " + maxSize);
        }
        return size;
    }
}
