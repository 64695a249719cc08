// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: the time to put entries into one registry.
package net.neoforged.neoforge.registries;

import java.util.function.Consumer;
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

    /** The key of the registry being filled. */
    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /** The registry being filled. */
    public Registry<?> getRegistry() {
        return registry;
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

    /** Lets the consumer register values when this event is for that registry. */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, Consumer<RegisterHelper<T>> consumer) {
        Registry<T> target = getRegistry(registryKey);
        if (target != null) {
            consumer.accept((name, value) -> Registry.register(target, name, value));
        }
    }

    /** Registers values into the registry of the event. */
    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);

        default void register(ResourceKey<T> key, T value) {
            register(key.location(), value);
        }
    }
}
