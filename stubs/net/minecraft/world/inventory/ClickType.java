// Stand-in for Minecraft's net.minecraft.world.inventory.ClickType: the kind of click in a menu.
package net.minecraft.world.inventory;

/** Kind of menu click. */
public enum ClickType {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
