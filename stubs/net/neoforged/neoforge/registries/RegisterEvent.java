// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: the time to put entries into one registry.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per registry; listeners register entries into that registry. */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final Registry<?> registry;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, Registry<?> registry) {
        this.registryKey = registryKey;
        this.registry = registry;
    }

    /** The registry being filled if it has this key, else null. */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) {
        return key == registryKey ? (Registry<T>) registry : null;
    }

    /** Registers one value when this event is for that registry; does nothing otherwise. */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation name,
            Supplier<T> valueSupplier) {
        Registry<T> target = getRegistry(registryKey);
        if (target != null) {
            Registry.register(target, name, valueSupplier.get());
        }
    }
}
