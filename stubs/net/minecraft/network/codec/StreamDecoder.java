// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder: reads a value from a buffer.
package net.minecraft.network.codec;

/** Reads one value of type T from a buffer of type I. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
