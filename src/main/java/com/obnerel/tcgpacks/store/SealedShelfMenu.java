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
 * The shelf as the keeper lays it out: one display slot per compartment, tiled along the fixture's
 * faces, columns and boards, followed by the player inventory and hotbar.
 */
public class SealedShelfMenu extends AbstractContainerMenu {
    /**
     * Screen size in pixels. The layout math below assumes an 8 px margin on each side of WIDTH.
     */
    public static final int WIDTH = 176, HEIGHT = 200;

    /** Compartment geometry, px. */
    public static final int COMP_Y = 28, COMP_W = 79, COMP_H = 24;

    public static final int INV_X = 8, INV_Y = 118, HOTBAR_Y = 176;

    private final int compartmentCount;
    private final int invEnd;   // first hotbar slot index, one past the 27 inventory slots
    private final int all;      // one past the hotbar
    private final Fixture fixture;
    private final @Nullable SealedShelfBlockEntity shelf;
    private final BlockPos pos;

    /**
     * Bitmask of compartments that are labeled but empty. The client has no shelf, so it learns them
     * through a synced data slot.
     */
    private int ghosts;

    /** Client side, from the opening packet. */
    public SealedShelfMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The reads follow the order the opening packet was written in: block position first, then
        // fixture id.
        this(id, inv, null, buf.readBlockPos(), Fixture.get(buf.readUtf()), null);
    }

    /** Server side, opened from the block entity. */
    public SealedShelfMenu(int id, Inventory inv, SealedShelfBlockEntity shelf) {
        this(id, inv, shelf, shelf.getBlockPos(), shelf.fixture(), new View(shelf));
    }

    private SealedShelfMenu(int id, Inventory inv, @Nullable SealedShelfBlockEntity shelf,
            BlockPos pos, Fixture fixture, @Nullable Container slotView) {
        super(ModMenus.SEALED_SHELF.get(), id);
        this.shelf = shelf;
        this.pos = pos;
        this.fixture = fixture;
        this.compartmentCount = fixture.compartments();
        // Slot layout: compartments take 0..n-1, the inventory n..n+26 and the hotbar n+27..n+35.
        // With 8 compartments, invEnd is 35 and all is 44.
        this.invEnd = compartmentCount + 27;
        this.all = compartmentCount + 36;

        // Server: a view over the real shelf.
        // Client: an empty container — the contents arrive in synced slots.
        if (slotView == null) slotView = new SimpleContainer(compartmentCount);
        for (int c = 0; c < compartmentCount; c++)
            addSlot(new CompartmentSlot(slotView, c,
                    compartmentX(c) + 4,
                    compartmentY(c) + 4));

        for (int r = 0; r < 3; r++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + r * 9 + 9, INV_X + col * 18, INV_Y + r * 18));
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, INV_X + col * 18, HOTBAR_Y));

        // Syncs the ghost mask to the client. The server side recomputes it from the shelf on each
        // read, so a changed label or count reaches the client with the next broadcast.
        addDataSlot(new DataSlot() {
            @Override public int get() { return ghosts(); }
            @Override public void set(int v) { ghosts = v; }
        });
    }

    /** Bitmask of compartments that are empty but still labeled. On the client, the synced value. */
    private int ghosts() {
        // Only the client copy has no shelf. There the last synced mask stands in for the live
        // one.
        if (shelf == null) return ghosts;
        int mask = 0;
        for (int c = 0; c < compartmentCount; c++)
            if (shelf.count(c) == 0 && shelf.label(c) != null) mask |= 1 << c;
        return mask;
    }

    /** Whether this compartment is empty but labeled. */
    public boolean ghost(int compartment) { return (ghosts() >> compartment & 1) != 0; }

    public Fixture fixture() { return fixture; }

    public int compartments() { return compartmentCount; }

    /** Stock this compartment takes of this product: a fixed capacity per product, or what fits the
     *  fixture's compartment. */
    public int capacity(Product product, int compartment) {
        return fixture.fixedCapacity()
                ? SealedShelfBlockEntity.capacity(product)
                : ShelfFit.places(product, fixture, compartment);
    }

    public int across() { return fixture.faces() * fixture.columns(); }
    /**
     * Splits the inner width among the compartments across, with 2 px gaps between them. With 2
     * across: (176 - 16 - 2) / 2 = 79.
     */
    public int compW() { return (WIDTH - 16 - (across() - 1) * 2) / across(); }

    public int compartmentX(int compartment) {
        // Compartments are ordered face by face, then by column within a face.
        return INV_X + (fixture.face(compartment) * fixture.columns() + fixture.column(compartment)) * (compW() + 2);
    }

    public int compartmentY(int compartment) {
        // The board index is flipped so board 0 draws at the bottom. With 3 boards, board 0 sits
        // at 28 + 2 * 26 = 80.
        return COMP_Y + (fixture.boards() - 1 - fixture.board(compartment)) * (COMP_H + 2);
    }

    public BlockPos pos() { return pos; }

    @Override
    public boolean stillValid(Player p) {
        // The client copy has no shelf, so there this always returns false.
        return shelf != null && !shelf.isRemoved()
                && shelf.mayManage(p)
                && p.canInteractWithBlock(pos, 4.0);
    }

    @Override
    public void clicked(int slot, int button, ClickType type, Player p) {
        // Compartment clicks never reach super, so vanilla slot logic never writes to the view.
        if (slot >= 0 && slot < compartmentCount) {
            // The client does not predict. The server applies the click and broadcasts the result.
            if (shelf == null || p.level().isClientSide) return;
            ItemStack carried = getCarried();
            switch (type) {
                case PICKUP -> {
                    if (carried.isEmpty()) {
                        // Empty-handed on an empty compartment: drop its label.
                        if (shelf.count(slot) == 0) shelf.clearLabel(slot);
                        else setCarried(shelf.takeOne(slot));
                    } else if (Product.ofGoods(carried) != null) {
                        // Left click places the carried stack, right click a single item.
                        shelf.insert(slot, carried, button == 1 ? 1 : Integer.MAX_VALUE);
                    }
                }
                // Shift-click moves the stock into the player inventory one piece at a time, until
                // the compartment is empty or nothing more fits.
                case QUICK_MOVE -> {
                    // Each piece that is taken is either placed or put back, so no stock is lost
                    // when the inventory fills.
                    while (shelf.count(slot) > 0) {
                        ItemStack one = shelf.takeOne(slot);
                        // Reverse order fills the hotbar before the main inventory.
                        if (!moveItemStackTo(one, compartmentCount, all, true)) {
                            shelf.insert(slot, one, 1);
                            break;
                        }
                    }
                }
                // Number keys take one piece onto an empty hotbar slot, or stock the hotbar stack.
                case SWAP -> {
                    Inventory inv = p.getInventory();
                    // Only hotbar keys 0..8 are handled. Any other button returns before anything
                    // changes.
                    if (button < 0 || button >= 9) return;
                    ItemStack held = inv.getItem(button);
                    if (held.isEmpty()) {
                        inv.setItem(button, shelf.takeOne(slot));
                    } else if (Product.ofGoods(held) != null) {
                        shelf.insert(slot, held, Integer.MAX_VALUE);
                        inv.setChanged();
                    }
                }
                // Other click types leave the shelf alone.
                default -> {}
            }
            // Sends the new contents, carried stack and ghost mask at once, rather than waiting
            // for the next tick.
            broadcastChanges();
            return;
        }
        super.clicked(slot, button, type, p);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // Compartment slots are handled in clicked.
        if (index < compartmentCount) return ItemStack.EMPTY;

        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;

        // Goods shift-clicked from the inventory go onto the shelf.
        ItemStack stack = slot.getItem();
        // Goods never shuffle between inventory and hotbar. They go onto the shelf or stay put.
        // Returning empty ends vanilla's repeated quick move for this slot.
        if (Product.ofGoods(stack) != null) {
            if (shelf != null && shelf.insert(stack) > 0) slot.setChanged();
            return ItemStack.EMPTY;
        }

        ItemStack before = stack.copy();
        // The main inventory moves to the hotbar, and the hotbar moves to the main inventory.
        boolean moved = index < invEnd
                ? moveItemStackTo(stack, invEnd, all, false)
                : moveItemStackTo(stack, compartmentCount, invEnd, false);

        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();

        return before;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack carried, Slot slot) {
        // A double-click collect must not pull stock out of a compartment.
        return !(slot instanceof CompartmentSlot);
    }

    @Override
    public boolean canDragTo(Slot slot) {
        return !(slot instanceof CompartmentSlot);
    }

    /** A display-only compartment slot; items move through the menu's click handling. */
    public static final class CompartmentSlot extends Slot {
        /**
         * The box is the shelf view on the server and an empty SimpleContainer on the client.
         */
        CompartmentSlot(Container box, int index, int x, int y) {
            super(box, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            return false;
        }

        @Override
        public boolean mayPickup(Player p) {
            return false;
        }

        @Override
        public int getMaxStackSize() {
            return 32;
        }

        @Override
        public int getMaxStackSize(ItemStack stack) {
            return 32;
        }
    }

    /** A read-only view of what the shelf shows; writes are ignored. */
    private static final class View implements Container {
        private final SealedShelfBlockEntity shelf;

        View(SealedShelfBlockEntity shelf) { this.shelf = shelf; }

        @Override public int getContainerSize() { return shelf.n(); }
        @Override public boolean isEmpty() { return shelf.isEmpty(); }

        @Override
        public ItemStack getItem(int i) {
            ItemStack shown = shelf.display(i);
            // An empty, labeled compartment shows the label's icon.
            Product label = shelf.label(i);
            // An empty compartment still shows its label's icon. The ghost mask is what tells the
            // client it is only a label.
            return shown.isEmpty() && label != null ? Restock.icon(label) : shown;
        }

        /**
         * Writes through the view are dropped. All stock changes go through the shelf in clicked.
         */
        @Override public ItemStack removeItem(int i, int n) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int i) { return ItemStack.EMPTY; }
        @Override public void setItem(int i, ItemStack stack) {}
        @Override public void setChanged() {}
        @Override public boolean stillValid(Player p) { return true; }
        @Override public void clearContent() {}
    }
}
