// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder: an encoder written as a method of the value.
package net.minecraft.network.codec;

/** Like StreamEncoder with the value first, so {@code Value::write} fits. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
