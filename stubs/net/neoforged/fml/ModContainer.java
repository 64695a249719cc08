// Stand-in for FML's net.neoforged.fml.ModContainer: one loaded mod with its bus, configs and extension points.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

/** A loaded mod: its id, its mod bus, the configs and extension points it registered. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    /** The mod's own bus. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers a config under the default file name {@code <modid>-<type>.toml}. */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec) {
        registerConfig(type, configSpec, modId + "-" + type.extension() + ".toml");
    }

    /** Registers a config; it is loaded at once (values at their defaults). */
    public void registerConfig(ModConfig.Type type, IConfigSpec configSpec, String fileName) {
        configs.add(new ModConfig(type, configSpec, this, fileName));
        configSpec.load();
    }

    /** Keeps an extension point (e.g. the config screen factory). */
    public <T extends IExtensionPoint> void registerExtensionPoint(Class<T> point, T extension) {
        extensionPoints.put(point, extension);
    }

    /** The extension registered for a point, if any. */
    public <T extends IExtensionPoint> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensionPoints.get(point)));
    }

    /** Host side: the configs registered so far. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
