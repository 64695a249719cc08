// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerListener: hears slot and data changes of a menu.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Told when a menu's slots or data change. */
public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int index, int value);
}
