// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent: a step of the server's life.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** The server has loaded its levels and is about to run. */
public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
