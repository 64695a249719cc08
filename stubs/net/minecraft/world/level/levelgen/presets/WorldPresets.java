// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPresets: the keys of the vanilla world presets.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The keys of the vanilla world presets. */
public final class WorldPresets {
    public static final ResourceKey<WorldPreset> FLAT = key("flat");

    private WorldPresets() {
    }

    private static ResourceKey<WorldPreset> key(String name) {
        return ResourceKey.create(Registries.WORLD_PRESET, ResourceLocation.withDefaultNamespace(name));
    }
}
