// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by name.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * A level's saved data by name. Loaded data is kept; {@link #save} writes each dirty one to a tag kept in memory
 * (the stand-in's data folder).
 */
public class DimensionDataStorage {
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Map<String, CompoundTag> files = new HashMap<>();

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /** The data under {@code name}: loaded, read from its saved tag, or made new. */
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T found = get(factory, name);
        if (found != null) return found;
        T made = factory.constructor().get();
        set(name, made);
        return made;
    }

    /** The data under {@code name}, loaded or read from its saved tag; null if there is none. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData loaded = cache.get(name);
        if (loaded != null) return (T) loaded;
        CompoundTag file = files.get(name);
        if (file == null) return null;
        T read = factory.deserializer().apply(file.getCompound("data"), registries);
        cache.put(name, read);
        return read;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty data to its tag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag file = new CompoundTag();
            file.put("data", data.save(new CompoundTag(), registries));
            files.put(name, file);
            data.setDirty(false);
        });
    }
}
