// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.IMenuTypeExtension: menu types whose client menu reads extra data.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.network.IContainerFactory;

/** NeoForge's additions to MenuType. */
public interface IMenuTypeExtension<T> {
    /** A menu type whose client side is built from the extra data the server sends. */
    static <T extends AbstractContainerMenu> MenuType<T> create(IContainerFactory<T> factory) {
        return new MenuType<>(factory, FeatureFlags.DEFAULT_FLAGS);
    }
}
