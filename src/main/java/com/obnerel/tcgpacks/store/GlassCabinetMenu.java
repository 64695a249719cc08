/*
 * Opens a window on the cabinet's six compartments above the player's 27 main-inventory slots and
 * 9 hotbar slots. Menu slots 0 to 5 are compartments, 6 to 32 the main inventory and 33 to 41 the
 * hotbar. Compartment slots take goods only, and its validity check is the container's own.
 * Shift-clicking moves goods into the cabinet and everything else between inventory and hotbar.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Window onto the six compartments, with the player's inventory underneath.
 * Every compartment takes sellable goods only - a card stack, a booster, a
 * display.
 */
public class GlassCabinetMenu extends AbstractContainerMenu {

    public static final int WIDTH = 176;
    public static final int HEIGHT = 176;

    /** Compartment grid, its top-left corner and cell pitch. */
    public static final int GRID_X = 62;
    public static final int GRID_Y = 18;
    public static final int GRID_STEP_X = 36;
    public static final int GRID_STEP_Y = 20;

    public static final int INV_X = 8;
    public static final int INV_Y = 94;
    public static final int HOTBAR_Y = 152;

    public static int slotX(int compartment) {
        // Column is compartment % 2 and row is compartment / 2; compartment 3 is column 1, row 1,
        // so x = 62 + 36 = 98 and y = 18 + 20 = 38.
        return GRID_X + compartment % GlassCabinetBlockEntity.COLUMNS * GRID_STEP_X;
    }

    public static int slotY(int compartment) {
        return GRID_Y + compartment / GlassCabinetBlockEntity.COLUMNS * GRID_STEP_Y;
    }

    private static final int N = GlassCabinetBlockEntity.COMPARTMENTS;
    /**
     * INV_END is 33, the first hotbar slot, and ALL is 42, one past the last.
     */
    private static final int INV_END = N + 27;
    private static final int ALL = INV_END + 9;

    private final Container compartments;

    /** With an empty stand-in for the compartments. */
    public GlassCabinetMenu(int id, Inventory inventory) {
        // On the client the compartments start as an empty six-slot container and are filled by
        // menu sync.
        this(id, inventory, new SimpleContainer(N));
    }

    /** On the cabinet's own compartments. */
    public GlassCabinetMenu(int id, Inventory inventory, GlassCabinetBlockEntity cabinet) {
        this(id, inventory, cabinet.container());
    }

    private GlassCabinetMenu(int id, Inventory inventory, Container compartments) {
        super(ModMenus.GLASS_CABINET.get(), id);
        this.compartments = compartments;
        // Throws if the container has fewer than six slots, before any slot is built on it.
        checkContainerSize(compartments, N);
        // Paired with stopOpen in removed(), so the container always sees each open matched by a
        // close.
        compartments.startOpen(inventory.player);

        for (int i = 0; i < N; i++) {
            addSlot(new Slot(compartments, i, slotX(i), slotY(i)) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return GlassCabinetBlockEntity.isGoods(stack);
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
        // For the cabinet's own container this is Compartments.stillValid, which checks removal,
        // ownership and reach.
        return compartments.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        compartments.stopOpen(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();

        boolean moved;
        if (index < N) {
            // Out of a compartment, goods fill the inventory and hotbar from the last slot back,
            // because the reverse flag is set.
            moved = moveItemStackTo(stack, N, ALL, true);
        } else if (GlassCabinetBlockEntity.isGoods(stack)) {
            // From any player slot, goods go only to the compartments; if none has room nothing
            // moves, and the goods are not shuffled within the inventory.
            moved = moveItemStackTo(stack, 0, N, false);
        } else if (index < INV_END) {
            // Other items swap sides: from main inventory to hotbar, and from hotbar (the last
            // branch) to main inventory.
            moved = moveItemStackTo(stack, INV_END, ALL, false);
        } else {
            moved = moveItemStackTo(stack, N, INV_END, false);
        }
        // Returning EMPTY tells the caller that nothing moved, which ends its repeated quick-move
        // for this slot.
        if (!moved) return ItemStack.EMPTY;

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // A copy of the stack as it was before the move, so the caller can compare it with what
        // remains in the slot.
        return before;
    }
}
