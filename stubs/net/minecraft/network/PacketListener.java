// Stand-in for Minecraft's net.minecraft.network.PacketListener: the side that handles packets of a protocol.
package net.minecraft.network;

/** Something that receives packets. */
public interface PacketListener {
}
