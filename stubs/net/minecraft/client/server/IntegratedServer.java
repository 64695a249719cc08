// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: the server inside the client.
package net.minecraft.client.server;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer() {
    }
}
