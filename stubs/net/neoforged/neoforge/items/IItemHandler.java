// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: slot-wise item access for hoppers and pipes.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/** An inventory seen slot by slot: insert and extract with an optional dry run. */
public interface IItemHandler {
    /** Number of slots. */
    int getSlots();

    /** The stack in a slot; callers must not change it. */
    ItemStack getStackInSlot(int slot);

    /** Inserts a stack; returns what did not fit. Simulate leaves the inventory unchanged. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Takes up to {@code amount} from a slot; returns what was (or would be) taken. */
    ItemStack extractItem(int slot, int amount, boolean simulate);

    /** Most items a slot holds. */
    int getSlotLimit(int slot);

    /** True when the stack may go into the slot. */
    boolean isItemValid(int slot, ItemStack stack);
}
