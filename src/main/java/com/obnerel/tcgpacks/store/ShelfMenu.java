package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the shelf. Four {@link CompartmentSlot}s show the shelf's
 * display stacks; every change to the compartments is made server-side through
 * the {@link ShelfBlockEntity} API in {@link #clicked}.
 *
 * <p>{@link #ShelfMenu(int, Inventory, RegistryFriendlyByteBuf)} is the client
 * factory: it reads only the shelf position and backs the compartments with a
 * plain container that the server's slot sync fills.
 */
public class ShelfMenu extends AbstractContainerMenu {
    /**
     * Slot order is fixed: compartments 0 to N-1, then 27 main-inventory slots, then 9 hotbar
     * slots. With N = 4, INV_END is 31 and ALL is 40.
     */
    private static final int N = ShelfBlockEntity.COMPARTMENTS;
    /** One past the last player main-inventory slot. */
    private static final int INV_END = N + 27;
    /** One past the last slot: player main + hotbar. */
    private static final int ALL = INV_END + 9;

    /** The shelf these slots show — null only on the client. */
    @Nullable private final ShelfBlockEntity shelf;
    private final BlockPos pos;
    /** Client-side copy of the ghost bits synced from the server. */
    private int ghosts;

    /** Client factory. */
    public ShelfMenu(int containerId, Inventory inventory, RegistryFriendlyByteBuf data) {
        // The client has no shelf, so the compartments start empty and are filled only by the
        // server's slot sync.
        this(containerId, inventory, null, data.readBlockPos(), new SimpleContainer(N));
    }

    public ShelfMenu(int containerId, Inventory inventory, ShelfBlockEntity shelf) {
        this(containerId, inventory, shelf, shelf.getBlockPos(), new View(shelf));
    }

    private ShelfMenu(int containerId, Inventory inventory, @Nullable ShelfBlockEntity shelf, BlockPos pos, Container view) {
        super(ModMenus.SHELF.get(), containerId);
        this.shelf = shelf;
        this.pos = pos;
        for (int i = 0; i < N; i++) {
            // The +11 centres the 16px slot in a 38px compartment: (38 - 16) / 2 = 11.
            addSlot(new CompartmentSlot(view, i, compartmentX(i) + 11, 42));
        }
        // Player inventory: manual 18px grid — three rows, then the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9 to 35 are the main rows and 0 to 8 the hotbar, so the rows
                // are added first to match INV_END and ALL.
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * 18, INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, INV_X + col * 18, HOTBAR_Y));
        }
        // Syncs which empty compartments still carry a label.
        addDataSlot(new DataSlot() {
            @Override
            public int get() {
                // On the server this is computed from the shelf; the client returns its synced
                // copy. Container data travels as a short, so only bits for compartments 0 to 15
                // reach the client.
                return ShelfMenu.this.ghosts();
            }

            @Override
            public void set(int value) {
                ShelfMenu.this.ghosts = value;
            }
        });
    }

    /** Bit i is set when compartment i is empty but still labelled. */
    private int ghosts() {
        // The client has no shelf, so it returns the value last set by the data slot.
        if (shelf == null) {
            return ghosts;
        }
        int bits = 0;
        for (int i = 0; i < N; i++) {
            if (shelf.count(i) == 0 && shelf.label(i) != null) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    public boolean ghost(int compartment) {
        // For example, ghost bits 0b0100 make compartment 2 a ghost.
        return (ghosts() >> compartment & 1) != 0;
    }

    public static final int WIDTH = 176;
    public static final int HEIGHT = 190;
    /** Top of the compartment band. */
    public static final int COMP_Y = 30;
    public static final int COMP_W = 38;
    private static final int COMP_GAP = 2;
    public static final int INV_X = 8;
    public static final int INV_Y = 108;
    public static final int HOTBAR_Y = 166;

    /** Left edge of a compartment. */
    public static int compartmentX(int index) {
        // Index 0 starts at 8, index 1 at 48 and index 3 at 128.
        return 8 + index * (COMP_W + COMP_GAP);
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public boolean stillValid(Player player) {
        // This is always false on the client, where shelf is null.
        return shelf != null && !shelf.isRemoved() && shelf.mayManage(player)
            && player.canInteractWithBlock(pos, 4.0D);
    }

    /**
     * Compartment clicks are handled only on the server, through the shelf:
     * pickup takes one pack (or clears the label of an empty compartment),
     * clicking with a pack inserts it (right-click inserts one), shift-click
     * moves the whole compartment into the inventory, and number keys swap
     * with the hotbar. Other slots use the default handling.
     */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Negative ids, such as a click outside the window, also take the default handling.
        if (slotId < 0 || slotId >= N) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        // The client makes no prediction; the result arrives through the slot sync that
        // broadcastChanges triggers.
        if (shelf == null || player.level().isClientSide) return;
        ItemStack carried = getCarried();
        switch (clickType) {
            case PICKUP -> {
                if (carried.isEmpty()) {
                    // With an empty hand, an empty compartment loses its label, which clears its
                    // ghost bit.
                    if (shelf.count(slotId) == 0) shelf.clearLabel(slotId);
                    else setCarried(shelf.takeOne(slotId));
                } else if (Product.of(carried) != null) {
                    // Left-click inserts the whole stack; right-click inserts one item.
                    shelf.insert(slotId, carried, button == 1 ? 1 : Integer.MAX_VALUE);
                }
                // anything else: ignored
            }
            case QUICK_MOVE -> {
                // Move packs out one at a time; when the inventory is full the
                // pack that did not fit goes back into the compartment.
                while (shelf.count(slotId) > 0) {
                    ItemStack drip = shelf.takeOne(slotId);
                    // Each pass moves one item, so it either fits or fails whole. Hotbar slots
                    // fill first, and the loop stops at the first pack that does not fit.
                    if (!moveItemStackTo(drip, N, ALL, true)) { shelf.insert(slotId, drip, 1); break; }
                }
            }
            case SWAP -> {
                // key 0-8 → hotbar slot button.
                Inventory inv = player.getInventory();
                // Any other button, such as an off-hand swap, returns without broadcasting.
                if (button >= 0 && button < 9) {
                    ItemStack hotbar = inv.getItem(button);
                    if (hotbar.isEmpty()) {
                        inv.setItem(button, shelf.takeOne(slotId));
                    } else if (Product.of(hotbar) != null) {
                        shelf.insert(slotId, hotbar, Integer.MAX_VALUE);
                        // insert gets the hotbar stack itself rather than going through setItem,
                        // so the inventory is marked changed here.
                        inv.setChanged();
                    }
                } else {
                    return;
                }
            }
            default -> {
            }
        }
        // This pushes the new compartment view and carried stack to the client at once.
        broadcastChanges();
    }

    /**
     * Shift-click from the player inventory: packs go into the shelf, anything
     * else moves between the main inventory and the hotbar.
     */
    @Override
    public net.minecraft.world.item.ItemStack quickMoveStack(Player player, int index) {
        if (index < N) return net.minecraft.world.item.ItemStack.EMPTY; // compartments are handled in clicked()
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return net.minecraft.world.item.ItemStack.EMPTY;
        net.minecraft.world.item.ItemStack stack = slot.getItem();
        if (Product.of(stack) != null) {
            // EMPTY is returned even after an insert, so the default shift-click loop does not
            // repeat the move.
            if (shelf != null && shelf.insert(stack) > 0) slot.setChanged();
            return net.minecraft.world.item.ItemStack.EMPTY;
        }
        net.minecraft.world.item.ItemStack before = stack.copy();
        // The main inventory moves to the hotbar, and the hotbar moves to the main inventory.
        boolean moved = index < INV_END ? moveItemStackTo(stack, INV_END, ALL, false) : moveItemStackTo(stack, N, INV_END, false);
        if (!moved) return net.minecraft.world.item.ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(net.minecraft.world.item.ItemStack.EMPTY); else slot.setChanged();
        return before;
    }

    /** Double-click pickup-all never draws from the compartments. */
    @Override
    public boolean canTakeItemForPickAll(net.minecraft.world.item.ItemStack carried, Slot slot) {
        return !(slot instanceof CompartmentSlot);
    }

    /** Drag distribution never lands in the compartments. */
    @Override
    public boolean canDragTo(Slot slot) {
        return !(slot instanceof CompartmentSlot);
    }

    /**
     * A display cell over one shelf compartment. It accepts and gives nothing
     * directly; all changes go through {@link ShelfMenu#clicked}.
     */
    public static final class CompartmentSlot extends Slot {
        CompartmentSlot(Container container, int index, int x, int y) {
            super(container, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Slots that refuse placing and pickup keep default click and move paths away from the
            // compartments.
            return false;
        }

        @Override
        public boolean mayPickup(Player player) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return ShelfBlockEntity.PER_COMPARTMENT;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return ShelfBlockEntity.PER_COMPARTMENT;
        }

    }

    /** Server-side read-only view: compartments mirror the shelf's display. */
    private static final class View implements Container {
        private final ShelfBlockEntity shelf;

        View(ShelfBlockEntity shelf) { this.shelf = shelf; }

        @Override
        public int getContainerSize() {
            return N;
        }

        @Override
        public boolean isEmpty() {
            return shelf.isEmpty();
        }

        /** An empty but labelled compartment shows its product's icon. */
        @Override
        public ItemStack getItem(int slot) {
            ItemStack shown = shelf.display(slot);
            Product label = shelf.label(slot);
            // This icon is what marks a ghost compartment on the client.
            return shown.isEmpty() && label != null ? Restock.icon(label) : shown;
        }

        @Override
        public ItemStack removeItem(int slot, int amount) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            return ItemStack.EMPTY;
        }

        /**
         * Writes from default slot handling are dropped, so the shelf stays the only source.
         */
        @Override
        public void setItem(int slot, ItemStack stack) {
            // read-only: changes go through the shelf
        }

        @Override
        public void setChanged() {
        }

        @Override
        public boolean stillValid(Player player) {
            return true;
        }

        @Override
        public void clearContent() {
        }

    }
}
