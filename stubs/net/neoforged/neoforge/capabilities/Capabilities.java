// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: the capabilities NeoForge itself defines.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.items.IItemHandler;

/** NeoForge's own capabilities. */
public final class Capabilities {
    private Capabilities() {
    }

    /** Item inventories. */
    public static final class ItemHandler {
        /** An item handler of a block, by the side asked from. */
        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"),
                        IItemHandler.class);

        private ItemHandler() {
        }
    }
}
