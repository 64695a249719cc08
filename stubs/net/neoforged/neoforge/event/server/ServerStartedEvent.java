// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent: a step of the server's life.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server runs. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
