// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerAboutToStartEvent: a step of the server's life.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server is about to load its levels. */
public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
