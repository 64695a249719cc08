// Stand-in for Minecraft's net.minecraft.client.Options: the client's settings.
package net.minecraft.client;

public class Options {
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;

    public Options() {
    }
}
