// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener: the client's handler of game packets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client side of the game protocol. */
public interface ClientGamePacketListener extends PacketListener {
}
