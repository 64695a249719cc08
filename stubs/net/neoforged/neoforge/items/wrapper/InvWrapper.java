// Stand-in for NeoForge's net.neoforged.neoforge.items.wrapper.InvWrapper: a Container seen as an IItemHandler.
package net.neoforged.neoforge.items.wrapper;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** Inserts into and extracts from a container's slots. */
public class InvWrapper implements IItemHandler {
    private final Container inv;

    /**
     * Unlike NeoForge's InvWrapper, which also implements IItemHandlerModifiable and so offers
     * setStackInSlot, equals and hashCode, this stub only offers the IItemHandler methods, so
     * nothing can set a slot directly through it.
     */
    public InvWrapper(Container inv) {
        this.inv = inv;
    }

    @Override
    public int getSlots() {
        return inv.getContainerSize();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.getItem(slot);
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (!inv.canPlaceItem(slot, stack)) {
            return stack;
        }
        return insert(inv, slot, stack, simulate, getSlotLimit(slot));
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        return extract(inv, slot, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return inv.canPlaceItem(slot, stack);
    }

    /** Merges a stack into a container slot up to the limit; returns the rest. */
    static ItemStack insert(Container inv, int slot, ItemStack stack, boolean simulate, int slotLimit) {
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack current = inv.getItem(slot);
        if (!current.isEmpty() && !ItemStack.isSameItemSameComponents(current, stack)) {
            return stack;
        }
        int limit = Math.min(slotLimit, stack.getMaxStackSize());
        int moved = Math.min(limit - current.getCount(), stack.getCount());
        if (moved <= 0) {
            return stack;
        }
        if (!simulate) {
            inv.setItem(slot, stack.copyWithCount(current.getCount() + moved));
            inv.setChanged();
        }
        return moved == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - moved);
    }

    /** Takes up to {@code amount} from a container slot. */
    static ItemStack extract(Container inv, int slot, int amount, boolean simulate) {
        ItemStack current = inv.getItem(slot);
        if (amount <= 0 || current.isEmpty()) {
            return ItemStack.EMPTY;
        }
        int taken = Math.min(amount, current.getCount());
        if (simulate) {
            return current.copyWithCount(taken);
        }
        ItemStack out = inv.removeItem(slot, taken);
        inv.setChanged();
        return out;
    }
}
