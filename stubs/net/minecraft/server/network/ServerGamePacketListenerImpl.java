// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: a server player's connection.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A server player's connection to its client; the packets sent are kept for the host to deliver. */
public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }
}
