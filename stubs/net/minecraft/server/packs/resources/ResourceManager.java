// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceManager: resource files by id.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

/** Finds resource files by id. */
public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation id);

    /** The manager without any packs: every resource is absent. */
    enum Empty implements ResourceManager {
        INSTANCE;

        @Override
        public Optional<Resource> getResource(ResourceLocation id) {
            return Optional.empty();
        }
    }
}
