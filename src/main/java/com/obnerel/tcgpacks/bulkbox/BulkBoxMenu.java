package com.obnerel.tcgpacks.bulkbox;

import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A 54-slot container menu for the bulk box and the bulk sale box. The client gets
 * a {@link SimpleContainer} and the server the block: both end up holding the
 * same stacks after sync.
 *
 * <p>The box shows six rows at a time of the many it holds. Which stacks show is
 * the window's {@link #row row}, set by the menu buttons. The slots read through
 * {@link Window} and write straight through to the block.
 *
 * <p>On the sale box the menu buttons also step the price.
 */
public class BulkBoxMenu extends AbstractContainerMenu {
    /** Rows the menu shows at once. */
    public static final int VISIBLE_ROWS = 6;
    /** Slots the menu shows: six rows of nine. */
    public static final int VISIBLE = VISIBLE_ROWS * 9;
    /** Furthest top row the window can reach. */
    public static final int MAX_ROW = 18;
    /** Price ceiling, in cents.*/
    public static final int MAX_PRICE = 10_000;

    /** Button ids from this one on set the price, in steps taken from {@link #STEPS}. */
    public static final int PRICE_BUTTON = 100;
    /** Cents per tick of each price button. */
    public static final int[] STEPS = {-100, -10, -1, 1, 10, 100};
    /** Height of the price strip on the sale box. */
    public static final int PRICE_ROW = 20;

    /**
     * On the server this is the block itself, and on the client a blank SimpleContainer.
     * Shift-clicks fill this whole container, never just the window.
     */
    private final Container box;
    /**
     * Null on the client, so slots there read the blank container directly and the row never moves
     * client-side.
     */
    private final Window window;
    private final BulkSaleBoxBlockEntity sale;
    /**
     * The price is held as an int and synced to the client as menu data.
     */
    private final DataSlot price = DataSlot.standalone();

    /** CLIENT ONLY: the server side reads the block entity the opener had targeted */
    public BulkBoxMenu(int id, Inventory inventory) {
        this(ModMenus.BULK_BOX.get(), id, inventory, new SimpleContainer(VISIBLE), null, null);
    }

    /** CLIENT ONLY: the sale box's twin; the price arrives through the synced data slot */
    public static BulkBoxMenu sale(int id, Inventory inventory) {
        return new BulkBoxMenu(ModMenus.BULK_SALE_BOX.get(), id, inventory, new SimpleContainer(VISIBLE), null, null);
    }

    public BulkBoxMenu(int id, Inventory inventory, Container box) {
        this(ModMenus.BULK_BOX.get(), id, inventory, box, new Window(box), null);
    }

    public BulkBoxMenu(int id, Inventory inventory, Container box, BulkSaleBoxBlockEntity sale) {
        this(ModMenus.BULK_SALE_BOX.get(), id, inventory, box, new Window(box), sale);
    }

    private BulkBoxMenu(MenuType<?> type, int id, Inventory inventory, Container box, Window window,
            BulkSaleBoxBlockEntity sale) {
        super(type, id);
        this.box = box;
        this.window = window;
        this.sale = sale;

        if (sale != null) {
            // The configured default is not clamped by setPrice, so it is capped here before the
            // int cast.
            price.set((int) Math.min(MAX_PRICE, sale.price()));
        }
        addDataSlot(price);

        // The price strip pushes everything after it down
        final int y0 = top(type == ModMenus.BULK_SALE_BOX.get());
        Container shown = window != null ? window : box;
        // Paired with stopOpen in removed.
        box.startOpen(inventory.player);
        for (int row = 0; row < VISIBLE_ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 0..53 are the box's; quickMoveStack tells box from player by
                // comparing the index with VISIBLE.
                addSlot(new Slot(shown, col + row * 9, 8 + col * 18, y0 + row * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return BulkBoxBlockEntity.isCard(stack);
                    }
                });
            }
        }

        // A 13-pixel gap under the six box rows, so the plain box puts the inventory at 18 + 108 +
        // 13 = 139.
        int top = y0 + VISIBLE_ROWS * 18 + 13;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory slots 9..35 are the three main rows and become menu slots 54..80.
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            // The hotbar (inventory 0..8) sits 58 pixels below, three rows of 18 plus 4, as menu
            // slots 81..89.
            addSlot(new Slot(inventory, col, 8 + col * 18, top + 58));
        }
    }

    /** The window's first visible row; 0 where there is no window */
    public int row() {
        return window == null ? 0 : window.row;
    }

    /**
     * Where the inventory's top edge sits, and so everything under it: the price
     * strip on the sale box pushes the grid down by its own height.
     */
    public static int top(boolean sale) {
        return 18 + (sale ? PRICE_ROW : 0);
    }

    public boolean isSale() {
        return getType() == ModMenus.BULK_SALE_BOX.get();
    }

    /** The price in cents, as the screen should show it (client) or as set (server) */
    public int price() {
        return price.get();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id >= PRICE_BUTTON && id < PRICE_BUTTON + STEPS.length) {
            // Only a sale menu takes a price
            if (!isSale()) {
                return false;
            }
            if (sale != null) {
                // Widened to long so the step cannot overflow. setPrice clamps to 1..MAX_PRICE, so
                // 50 cents minus 100 becomes 1.
                sale.setPrice((long) price.get() + STEPS[id - PRICE_BUTTON]);
                price.set((int) Math.min(MAX_PRICE, sale.price()));
            }
            // Without a block entity (client) the button still counts as handled
            return true;
        }
        // Otherwise id is the window's new top row
        if (id >= 0 && id <= MAX_ROW) {
            if (window != null) {
                // For example, row 18 shows box slots 162 to 215.
                window.row = id;
            }
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // Returning this copy reports that something moved; EMPTY reports that nothing did.
        ItemStack before = stack.copy();

        if (index < VISIBLE) {
            // From the box into the player's inventory
            if (!moveItemStackTo(stack, VISIBLE, slots.size(), true)) {
                return ItemStack.EMPTY;
            }
        } else if (!BulkBoxBlockEntity.isCard(stack) || !fill(box, stack)) {
            // From the player into the whole box, not just the window
            return ItemStack.EMPTY;
        }

        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return before;
    }

    /** Merges into matching stacks first and only then fills empty slots */
    static boolean fill(Container into, ItemStack stack) {
        // Moves from stack into the container and shrinks stack in place; true if any count moved.
        // No slot gets past the lower of the container's and the item's limit.
        int start = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < into.getContainerSize() && !stack.isEmpty(); i++) {
                ItemStack there = into.getItem(i);
                int limit = Math.min(into.getMaxStackSize(), stack.getMaxStackSize());
                // Pass 0 only tops up partial matching stacks, so cards gather before new slots
                // are used.
                if (pass == 0 && !there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)
                        && there.getCount() < limit) {
                    int move = Math.min(stack.getCount(), limit - there.getCount());
                    there.grow(move);
                    stack.shrink(move);
                    into.setChanged();
                } else if (pass == 1 && there.isEmpty()) {
                    // split takes the count out of stack itself.
                    into.setItem(i, stack.split(Math.min(stack.getCount(), limit)));
                }
            }
        }
        return stack.getCount() != start;
    }

    @Override
    public boolean stillValid(Player player) {
        // A sale box stays open only for those who may manage it
        return box.stillValid(player) && (sale == null || sale.mayManage(player));
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        box.stopOpen(player);
    }

    /**
     * A six-row window onto the box's rows, starting at {@link #row}. Slots write
     * straight through to the block's own stacks.
     */
    static final class Window implements Container {
        private final Container box;
        int row;

        Window(Container box) {
            this.box = box;
        }

        private int at(int slot) {
            // Row 2, slot 5 maps to box slot 23.
            return row * 9 + slot;
        }

        @Override
        public int getContainerSize() {
            return VISIBLE;
        }

        @Override
        public boolean isEmpty() {
            // Only the visible rows count
            for (int i = 0; i < VISIBLE; i++) {
                if (!getItem(i).isEmpty()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public ItemStack getItem(int slot) {
            return box.getItem(at(slot));
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return box.removeItem(at(slot), amount);
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return box.removeItemNoUpdate(at(slot));
        }

        @Override
        public void setItem(int slot, ItemStack stack) {
            box.setItem(at(slot), stack);
        }

        @Override
        public boolean canPlaceItem(int slot, ItemStack stack) {
            return box.canPlaceItem(at(slot), stack);
        }

        @Override
        public void setChanged() {
            box.setChanged();
        }

        @Override
        public boolean stillValid(Player player) {
            return box.stillValid(player);
        }

        @Override
        public void clearContent() {
            // Only the visible rows are emptied; the rest of the box keeps its stacks.
            for (int i = 0; i < VISIBLE; i++) {
                setItem(i, ItemStack.EMPTY);
            }
        }
    }
}
