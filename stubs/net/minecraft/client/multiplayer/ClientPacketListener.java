// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection, here for commands.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import javax.annotation.Nullable;

public class ClientPacketListener {
    @Nullable
    private Consumer<String> commandSink;

    public ClientPacketListener() {
    }

    /** Host hook: where typed commands go (the server runs them as this player). */
    public void setCommandSink(@Nullable Consumer<String> sink) {
        this.commandSink = sink;
    }

    /** Sends a command (without the slash) to the server. */
    public void sendCommand(String command) {
        if (commandSink != null) {
            commandSink.accept(command.startsWith("/") ? command.substring(1) : command);
        }
    }
}
