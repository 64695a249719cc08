// Stand-in for Minecraft's net.minecraft.core.MappedRegistry: the plain map-backed registry.
package net.minecraft.core;

import com.mojang.serialization.Lifecycle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Entries in registration order with numeric ids; aliases map old ids to new ones. With a default key,
 * lookups of unknown ids answer the default entry (as the item and block registries do with air).
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    /**
     * The lifecycle argument is ignored here and no default key is set, whereas Minecraft's
     * MappedRegistry keeps the lifecycle as the registry's own.
     */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Lifecycle lifecycle) {
        this(key, (ResourceLocation) null);
    }

    /** Host: a registry answering defaultKey's entry for unknown ids (null for none). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value, RegistrationInfo info) {
        ResourceLocation id = entryKey.location();
        if (byLocation.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key);
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byLocation.put(id, holder);
        byValue.put(value, holder);
        toId.put(value, byId.size());
        byId.add(value);
        return holder;
    }

    /** Host hook run before each lookup by id (the vanilla registries load their entries here). */
    protected void beforeLookup() {
    }

    private Holder.Reference<T> find(ResourceLocation id) {
        beforeLookup();
        if (id == null) {
            return null;
        }
        ResourceLocation at = id;
        for (int i = 0; i < 16 && !byLocation.containsKey(at) && aliases.containsKey(at); i++) {
            at = aliases.get(at);
        }
        return byLocation.get(at);
    }

    private T orDefault(Holder.Reference<T> holder) {
        if (holder != null) {
            return holder.value();
        }
        Holder.Reference<T> fallback = defaultKey == null ? null : byLocation.get(defaultKey);
        return fallback == null ? null : fallback.value();
    }

    @Override
    public T get(ResourceLocation id) {
        return orDefault(find(id));
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        return entryKey == null ? orDefault(null) : get(entryKey.location());
    }

    @Override
    public Optional<T> getOptional(ResourceLocation id) {
        Holder.Reference<T> holder = find(id);
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    @Override
    public ResourceLocation getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder != null ? holder.key().location() : defaultKey;
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? Optional.empty() : Optional.of(holder.key());
    }

    @Override
    public int getId(T value) {
        Integer id = toId.get(value);
        return id == null ? -1 : id;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : orDefault(null);
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return find(id) != null;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return java.util.Collections.unmodifiableSet(byLocation.keySet());
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return entryKey == null ? Optional.empty() : getHolder(entryKey.location());
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(find(id));
    }

    @Override
    public void addAlias(ResourceLocation from, ResourceLocation to) {
        if (!from.equals(to)) {
            aliases.put(from, to);
        }
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
        };
    }

    @Override
    public Iterator<T> iterator() {
        return List.copyOf(byId).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key + "]";
    }
}
