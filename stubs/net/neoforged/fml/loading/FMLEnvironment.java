// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: the side the game was started as.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The environment the game runs in. */
public final class FMLEnvironment {
    /** The physical side; the start sets it (system property {@code fml.dist} = CLIENT or DEDICATED_SERVER). */
    public static Dist dist = Dist.valueOf(System.getProperty("fml.dist", "CLIENT"));

    private FMLEnvironment() {
    }
}
