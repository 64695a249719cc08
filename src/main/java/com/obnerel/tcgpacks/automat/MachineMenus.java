package com.obnerel.tcgpacks.automat;

import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * What the machine menus share: the player inventory under the machine's
 * slots, and shift-clicks between the two.
 */
final class MachineMenus {

    private MachineMenus() {}

    /** The menus' own {@code moveItemStackTo}. */
    private interface Mover {
        boolean move(ItemStack stack, int from, int to, boolean reverse);
    }

    /** Adds the three inventory rows at {@code y} and the hotbar below them. */
    static void addInventory(Consumer<Slot> add, Inventory inventory, int y) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                add.accept(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            add.accept(new Slot(inventory, col, 8 + col * 18, y + 58));
        }
    }

    static ItemStack quickMove(PackOpenerMenu menu, int index, int machineSlots,
                               Function<ItemStack, int[]> into) {
        return quickMove(menu, menu::move, index, machineSlots, into);
    }

    static ItemStack quickMove(BoosterBuyerMenu menu, int index, int machineSlots,
                               Function<ItemStack, int[]> into) {
        return quickMove(menu, menu::move, index, machineSlots, into);
    }

    /**
     * A shift-click: out of the machine into the inventory; from the inventory
     * into the machine slots {@code into} names ({@code [from, to)}, null for
     * none), else between inventory and hotbar.
     */
    private static ItemStack quickMove(AbstractContainerMenu menu, Mover mover, int index, int machineSlots,
                                       Function<ItemStack, int[]> into) {
        if (index < 0 || index >= menu.slots.size()) return ItemStack.EMPTY;
        Slot slot = menu.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int inventoryEnd = machineSlots + 27;
        int all = inventoryEnd + 9;

        boolean moved;
        int[] range = index < machineSlots ? null : into.apply(stack);
        if (index < machineSlots) {
            moved = mover.move(stack, machineSlots, all, true);
        } else if (range != null) {
            moved = mover.move(stack, range[0], range[1], false);
        } else if (index < inventoryEnd) {
            moved = mover.move(stack, inventoryEnd, all, false);
        } else {
            moved = mover.move(stack, machineSlots, inventoryEnd, false);
        }
        if (!moved) return ItemStack.EMPTY;

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
