// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent: a step of the server's life.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has stopped. */
public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
