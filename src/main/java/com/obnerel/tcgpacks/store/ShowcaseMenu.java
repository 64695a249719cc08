/*
 * Builds the showcase window's slots in index order: tray slots first, then the player's main
 * inventory, then the hotbar. The client and server constructors both lead into the private
 * constructor. It opens the tray, and removed() later closes it. Shift-clicks move cards between
 * the tray and the player, and move anything else between the main inventory and the hotbar.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Window onto the showcase's card tray, four by three, with the player's
 * inventory underneath. The tray takes single cards and slabs only.
 */
public class ShowcaseMenu extends AbstractContainerMenu {

    /** Tray grid, its top-left corner and cell pitch. */
    public static final int GRID_X = 50;
    public static final int GRID_Y = 32;
    public static final int STEP = 18;

    public static final int INV_X = 8;
    public static final int INV_Y = 108;
    public static final int HOTBAR_Y = 166;

    /**
     * Slot index bounds: the tray is [0, N), the main inventory is [N, INV_END) and the hotbar is
     * [INV_END, ALL). With 12 compartments these are 0–11, 12–38 and 39–47.
     */
    private static final int N = ShowcaseBlockEntity.COMPARTMENTS;
    private static final int INV_END = N + 27;
    private static final int ALL = INV_END + 9;

    private final Container tray;

    /** Client factory: the showcase's position, over an empty stand-in tray. */
    public ShowcaseMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        // The block position is read but not used; this tray is a local empty container whose
        // contents arrive through the menu's slot sync.
        this(id, inventory, new SimpleContainer(N));
        data.readBlockPos();
    }

    /** On the showcase's own tray. */
    public ShowcaseMenu(int id, Inventory inventory, ShowcaseBlockEntity showcase) {
        this(id, inventory, showcase.container());
    }

    private ShowcaseMenu(int id, Inventory inventory, Container tray) {
        super(ModMenus.SHOWCASE.get(), id);
        this.tray = tray;
        // Throws if the tray has fewer than N slots, since the tray slots below address indices up
        // to N - 1.
        checkContainerSize(tray, N);
        tray.startOpen(inventory.player);

        for (int i = 0; i < N; i++) {
            // The column is i % COLUMNS and the row is i / COLUMNS. With four columns, slot 5 sits
            // at (50 + 18, 32 + 18) = (68, 50).
            addSlot(new Slot(tray, i, GRID_X + i % ShowcaseBlockEntity.COLUMNS * STEP,
                    GRID_Y + i / ShowcaseBlockEntity.COLUMNS * STEP) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return ShowcaseBlockEntity.isCard(stack);
                }
            });
        }

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9,
                        INV_X + col * 18, INV_Y + row * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));
    }

    @Override
    public boolean stillValid(Player player) {
        return tray.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        tray.stopOpen(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();

        boolean moved;
        // Tray items go to the player in reverse order, so they fill from the hotbar's end first.
        // Only cards may enter the tray, so other items just move between the main grid and the
        // hotbar.
        if (index < N) {
            moved = moveItemStackTo(stack, N, ALL, true);
        } else if (ShowcaseBlockEntity.isCard(stack)) {
            moved = moveItemStackTo(stack, 0, N, false);
        } else if (index < INV_END) {
            moved = moveItemStackTo(stack, INV_END, ALL, false);
        } else {
            moved = moveItemStackTo(stack, N, INV_END, false);
        }
        // moveItemStackTo shrinks the stack in place. Returning the pre-move copy signals that
        // something moved, and EMPTY that nothing did.
        if (!moved) return ItemStack.EMPTY;

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
