// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppingEvent: a step of the server's life.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is about to stop. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
