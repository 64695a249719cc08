// Stand-in for Minecraft's net.minecraft.network.Utf8String: a var-int byte length, then the UTF-8 bytes.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

/** Strings on the wire, with a limit on their length in characters. */
public final class Utf8String {
    private Utf8String() {}

    public static String read(ByteBuf buf, int maxLength) {
        int bytes = VarInt.read(buf);
        // This check and the others in read and write throw IllegalStateException in this stub,
        // while Minecraft throws Netty's DecoderException when reading and EncoderException when
        // writing.
        if (bytes < 0 || bytes > maxLength * 3) {
            throw new IllegalStateException("String of " + bytes + " bytes is longer than allowed (" + maxLength * 3 + ")");
        }
        if (bytes > buf.readableBytes()) {
            throw new IllegalStateException("String of " + bytes + " bytes but only " + buf.readableBytes() + " left");
        }
        String value = buf.toString(buf.readerIndex(), bytes, StandardCharsets.UTF_8);
        buf.skipBytes(bytes);
        if (value.length() > maxLength) {
            throw new IllegalStateException("String of " + value.length() + " characters is longer than " + maxLength);
        }
        return value;
    }

    public static void write(ByteBuf buf, CharSequence value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalStateException("String of " + value.length() + " characters is longer than " + maxLength);
        }
        byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalStateException("String of " + bytes.length + " bytes is longer than " + maxLength * 3);
        }
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
