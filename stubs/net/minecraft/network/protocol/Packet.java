// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: a message handled by a listener of type T.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A packet that a listener of type T handles. */
public interface Packet<T extends PacketListener> {
}
