// Stand-in for NeoForge's net.neoforged.neoforge.items.wrapper.SidedInvWrapper: one face of a WorldlyContainer as an IItemHandler.
package net.neoforged.neoforge.items.wrapper;

import javax.annotation.Nullable;

import net.minecraft.core.Direction;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/** The slots a container offers through one face, with its face rules for putting in and taking out. */
public class SidedInvWrapper implements IItemHandler {
    private final WorldlyContainer inv;
    @Nullable
    private final Direction side;

    public SidedInvWrapper(WorldlyContainer inv, @Nullable Direction side) {
        this.inv = inv;
        this.side = side;
    }

    /** The container slot behind a handler slot. */
    private int target(int slot) {
        // A handler slot past the face's slot array throws here. NeoForge's SidedInvWrapper
        // instead maps such a slot to none, so reads give an empty stack and inserts give the
        // stack back.
        return inv.getSlotsForFace(side)[slot];
    }

    @Override
    public int getSlots() {
        return inv.getSlotsForFace(side).length;
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return inv.getItem(target(slot));
    }

    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        int target = target(slot);
        if (stack.isEmpty() || !inv.canPlaceItem(target, stack)
                || !inv.canPlaceItemThroughFace(target, stack, side)) {
            return stack;
        }
        return InvWrapper.insert(inv, target, stack, simulate, getSlotLimit(slot));
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        int target = target(slot);
        ItemStack current = inv.getItem(target);
        if (current.isEmpty() || !inv.canTakeItemThroughFace(target, current, side)) {
            return ItemStack.EMPTY;
        }
        return InvWrapper.extract(inv, target, amount, simulate);
    }

    @Override
    public int getSlotLimit(int slot) {
        return inv.getMaxStackSize();
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        int target = target(slot);
        return inv.canPlaceItem(target, stack) && inv.canPlaceItemThroughFace(target, stack, side);
    }
}
