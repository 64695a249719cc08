// Stand-in for Minecraft's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: opens or creates a single-player world.
package net.minecraft.client.gui.screens.worldselection;

import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.LevelStorageSource;

public class WorldOpenFlows {
    /** Host hook: how the host opens or creates a world; without one nothing can be opened. */
    public interface Host {
        boolean open(String levelId);

        boolean create(String levelId, LevelSettings settings, WorldOptions options,
                Function<RegistryAccess, WorldDimensions> dimensions);
    }

    @Nullable
    private static Host host;

    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft, LevelStorageSource levelSource) {
        this.minecraft = minecraft;
    }

    /** Host hook: sets how worlds are opened. */
    public static void setHost(@Nullable Host newHost) {
        host = newHost;
    }

    /** Opens the saved world; runs onFail when it cannot be opened. */
    public void openWorld(String worldName, Runnable onFail) {
        if (host == null || !host.open(worldName)) {
            onFail.run();
        }
    }

    /** Creates and opens a new world; goes back to lastScreen when that fails. */
    public void createFreshLevel(String levelName, LevelSettings levelSettings, WorldOptions worldOptions,
            Function<RegistryAccess, WorldDimensions> dimensionsGetter, Screen lastScreen) {
        if (host == null || !host.create(levelName, levelSettings, worldOptions, dimensionsGetter)) {
            minecraft.setScreen(lastScreen);
        }
    }
}
