// Stand-in for Minecraft's net.minecraft.server.level.ClientInformation: the settings a client sends about itself.
package net.minecraft.server.level;

/** The settings a client sends: language and view distance. */
public record ClientInformation(String language, int viewDistance) {
    /**
     * Minecraft's record also holds chat, skin and main-hand settings, which this stub lacks.
     */
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
