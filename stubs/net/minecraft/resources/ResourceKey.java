// Stand-in for Minecraft's net.minecraft.resources.ResourceKey: a typed id of a registry entry (or of a registry).
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;

/** The pair (registry name, entry location); keys are interned so equal keys are the same object. */
public final class ResourceKey<T> implements Comparable<ResourceKey<?>> {
    /**
     * This stub's map holds every interned key strongly for as long as the class is loaded, unlike
     * Minecraft, which holds its interned keys weakly so that unused ones can be collected.
     */
    private static final Map<String, ResourceKey<?>> VALUES = new ConcurrentHashMap<>();
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return (ResourceKey<T>) intern(registry.location, location);
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation location) {
        return (ResourceKey<Registry<T>>) intern(ResourceLocation.withDefaultNamespace("root"), location);
    }

    private static ResourceKey<?> intern(ResourceLocation registryName, ResourceLocation location) {
        return VALUES.computeIfAbsent(registryName + " / " + location, k -> new ResourceKey<>(registryName, location));
    }

    public ResourceLocation location() {
        return location;
    }

    public ResourceLocation registry() {
        return registryName;
    }

    @Override
    public int compareTo(ResourceKey<?> other) {
        int c = registryName.compareTo(other.registryName);
        return c != 0 ? c : location.compareTo(other.location);
    }

    @Override
    public String toString() {
        return "ResourceKey[" + registryName + " / " + location + "]";
    }
}
