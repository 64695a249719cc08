// Stand-in for Minecraft's net.minecraft.world.item.CreativeModeTabs: keys of the vanilla creative tabs.
package net.minecraft.world.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Keys of vanilla creative tabs. */
public final class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> COMBAT = key("combat");

    private CreativeModeTabs() {
    }

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.withDefaultNamespace(name));
    }
}
