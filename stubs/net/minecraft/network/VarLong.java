// Stand-in for Minecraft's net.minecraft.network.VarLong: longs written 7 bits a byte, low bits first.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Variable-length long encoding: 1 to 10 bytes, the high bit of a byte saying another follows. */
public final class VarLong {
    private VarLong() {}

    public static long read(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; shift < 70; shift += 7) {
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarLong too big");
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}
