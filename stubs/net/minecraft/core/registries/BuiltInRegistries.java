// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the static game registries.
package net.minecraft.core.registries;

import com.mojang.serialization.Lifecycle;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.WritableRegistry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The built-in registries, each also entered in REGISTRY under its key's location. The item and block registries
 * answer air for unknown ids, and load the vanilla entries (DataComponents, Blocks, Items classes) on first lookup.
 */
public final class BuiltInRegistries {
    private static final String[] VANILLA = {
        "net.minecraft.core.component.DataComponents",
        "net.minecraft.world.level.block.Blocks",
        "net.minecraft.world.item.Items",
    };
    private static boolean bootstrapped;

    public static final WritableRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")), Lifecycle.stable());
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = create(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<Block> BLOCK = create(Registries.BLOCK, "air");
    public static final Registry<Item> ITEM = create(Registries.ITEM, "air");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<MenuType<?>> MENU = create(Registries.MENU, null);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = create(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT, null);
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = create(Registries.PARTICLE_TYPE, null);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE, null);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        ResourceLocation defaultKey = defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath);
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultKey) {
            @Override
            protected void beforeLookup() {
                bootstrap();
            }
        };
        Registry.register(REGISTRY, key.location(), registry);
        return registry;
    }

    /** Host: loads the vanilla component, block and item classes once so their entries are registered. */
    public static synchronized void bootstrap() {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                // Not part of this host: nothing to load.
            }
        }
    }
}
