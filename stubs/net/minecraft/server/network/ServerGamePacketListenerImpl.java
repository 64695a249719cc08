// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a server player's connection.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** A server player's connection to its client; the packets sent are kept for the host to deliver. */
public class ServerGamePacketListenerImpl {
    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }
}
