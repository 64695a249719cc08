// Stand-in for Minecraft's net.minecraft.world.level.storage.LevelStorageSource: the folder of saved worlds.
package net.minecraft.world.level.storage;

import java.nio.file.Files;
import java.nio.file.Path;

/** The folder that holds the saved worlds, one sub-folder each. */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public static LevelStorageSource createDefault(Path savesDir) {
        return new LevelStorageSource(savesDir);
    }

    /** Whether a world of that id has a folder. */
    public boolean levelExists(String levelId) {
        return Files.isDirectory(baseDir.resolve(levelId));
    }
}
