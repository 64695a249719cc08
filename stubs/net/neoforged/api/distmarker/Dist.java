// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist: the physical side the game runs on.
package net.neoforged.api.distmarker;

/** The physical side: the game client or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    /** True on the game client. */
    public boolean isClient() {
        return this == CLIENT;
    }
}
