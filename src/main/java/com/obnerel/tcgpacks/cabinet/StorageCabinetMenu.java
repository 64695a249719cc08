package com.obnerel.tcgpacks.cabinet;

import com.obnerel.tcgpacks.registry.ModMenus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Menu holding only the 36 player inventory slots. Cabinet contents are not slots; they travel as
 * Sync payloads into the mirror. The server-side instance is bound to a cabinet, while the
 * client-side one has a null cabinet.
 */
public class StorageCabinetMenu extends AbstractContainerMenu {

    public static final int WIDTH = 240;
    public static final int HEIGHT = 256;

    public static final int GRID_X = 8;
    public static final int GRID_Y = 64;
    public static final int COLUMNS = 12;
    public static final int ROWS = 5;
    public static final int CELL = 18;

    public static final int INV_X = 39;
    public static final int INV_Y = 174;
    /**
     * 174 + 3 * 18 + 4 = 232: the hotbar sits 4 pixels below the three main rows.
     */
    public static final int HOTBAR_Y = INV_Y + 3 * CELL + 4;

    /**
     * Menu slot indices follow the order slots are added: 0..26 are the main rows and 27..35 are
     * the hotbar.
     */
    private static final int INV_SLOTS = 27;
    private static final int ALL_SLOTS = 36;

    /** Actions the client's screen can ask the server to perform. */
    public enum Action {
        TAKE_ONE,
        /** Up to a full stack, as much as fits in the inventory. */
        TAKE_STACK,
        STORE_ALL,
        /** Insert whatever you're carrying. */
        INSERT_CARRIED,
    }

    private final Inventory inventory;
    private final BlockPos pos;
    @Nullable
    private final StorageCabinetBlockEntity cabinet;

    /** The client's view, fed by {@link StorageCabinetPayloads.Sync}; read by the screen. */
    private final StorageCabinetMirror mirror = new StorageCabinetMirror();

    /** Kinds whose count changed since the last packet went out (server side). */
    private final Set<StorageCabinetContents.Kind> dirty = new LinkedHashSet<>();
    private boolean needsFull;

    /** Client-side: from the buffer the MENU handler reads. */
    public StorageCabinetMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        this(id, inventory, buf.readBlockPos(), null);
    }

    /** Server-side: opened from the block, bound to the live contents. */
    public StorageCabinetMenu(int id, Inventory inventory, StorageCabinetBlockEntity cabinet) {
        this(id, inventory, cabinet.getBlockPos(), cabinet);
    }

    private StorageCabinetMenu(int id, Inventory inventory, BlockPos pos, @Nullable StorageCabinetBlockEntity cabinet) {
        super(ModMenus.STORAGE_CABINET.get(), id);
        this.inventory = inventory;
        this.pos = pos;
        this.cabinet = cabinet;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main rows use inventory indices 9..35. For example, row 2, col 8 maps to 8 + 18
                // + 9 = 35.
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * CELL, INV_Y + row * CELL));
            }
        }
        for (int col = 0; col < 9; col++) {
            // Hotbar uses inventory indices 0..8.
            addSlot(new Slot(inventory, col, INV_X + col * CELL, HOTBAR_Y));
        }

        if (cabinet != null) {
            // Registering with the cabinet is what lets it call dirty() and dirtyAll() on this
            // menu.
            cabinet.watch(this);
            // The first sync carries the full contents.
            needsFull = true;
        }
    }

    public BlockPos pos() {
        return pos;
    }

    public StorageCabinetMirror mirror() {
        return mirror;
    }

    @Override
    public boolean stillValid(Player player) {
        if (cabinet == null) {
            return true; // client-side menu: not bound to a cabinet
        }
        // Comparing against the block entity at pos closes the menu if the block was replaced,
        // even when the old instance is not yet marked removed.
        return !cabinet.isRemoved()
                && player.level().getBlockEntity(pos) == cabinet
                && cabinet.mayManage(player)
                && player.canInteractWithBlock(pos, 4);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        if (cabinet != null) {
            // Stops the cabinet from marking a closed menu dirty.
            cabinet.unwatch(this);
        }
    }

    // --- Sync ----------------------------------------------------------

    /** Something of this kind changed; it goes out on the next sync. Server side. */
    void dirty(StorageCabinetContents.Kind kind) {
        dirty.add(kind);
    }

    /** The full contents go out on the next sync. Server side. */
    void dirtyAll() {
        needsFull = true;
    }

    /**
     * The packet to send now, consumed once taken. Full state when requested, deltas
     * otherwise. Null when nothing has moved.
     */
    @Nullable
    StorageCabinetPayloads.Sync takeSync() {
        if (cabinet == null) {
            return null;
        }
        StorageCabinetPayloads.Sync sync;
        // A full sync includes every kind, so pending deltas are dropped along with it.
        if (needsFull) {
            sync = new StorageCabinetPayloads.Sync(containerId, true,
                    StorageCabinetBlockEntity.capacity(), cabinet.used(), cabinet.entries());
        } else if (!dirty.isEmpty()) {
            List<StorageCabinetContents.Entry> changed = new ArrayList<>(dirty.size());
            for (StorageCabinetContents.Kind kind : dirty) {
                // The count is read at send time, so several changes to one kind collapse into one
                // absolute entry. A count of 0 tells the mirror to remove the kind.
                changed.add(new StorageCabinetContents.Entry(kind, cabinet.count(kind)));
            }
            sync = new StorageCabinetPayloads.Sync(containerId, false,
                    StorageCabinetBlockEntity.capacity(), cabinet.used(), changed);
        } else {
            return null;
        }
        // Cleared only once a packet has been built; when null is returned, nothing was pending.
        needsFull = false;
        dirty.clear();
        return sync;
    }

    private void flush() {
        // When nothing can be sent, takeSync is not called, so pending changes stay queued.
        if (cabinet == null
                || !(inventory.player instanceof ServerPlayer player)
                || player.connection == null) {
            return;
        }
        StorageCabinetPayloads.Sync sync = takeSync();
        if (sync != null) {
            PacketDistributor.sendToPlayer(player, sync);
        }
    }

    @Override
    public void sendAllDataToRemote() {
        super.sendAllDataToRemote();
        // A full resync also resends the whole contents. On the client the cabinet is null, so
        // this stays false.
        needsFull = cabinet != null;
        flush();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        flush();
    }

    // --- Actions (server side) ----------------------------------------

    public void handle(Player player, Action action, @Nullable StorageCabinetContents.Kind kind) {
        // Revalidated on every packet, since an action can arrive after the player moved away or
        // lost permission.
        if (cabinet == null || !stillValid(player)) {
            return;
        }
        switch (action) {
            case TAKE_ONE -> take(player, kind, 1);
            // A null kind gives 0 here, but take() returns early on null anyway.
            case TAKE_STACK -> take(player, kind, kind == null ? 0 : kind.stack().getMaxStackSize());
            case STORE_ALL -> storeAll(player);
            case INSERT_CARRIED -> insertCarried();
        }
        // Sends the resulting sync right away instead of waiting for the next tick.
        broadcastChanges();
    }

    /**
     * Takes up to {@code want} of {@code kind} into the inventory; what doesn't fit goes back
     * to the cabinet, and is dropped only if the cabinet refuses it.
     */
    private void take(Player player, @Nullable StorageCabinetContents.Kind kind, int want) {
        if (kind == null || cabinet.count(kind) <= 0) {
            return;
        }
        int moved = 0;
        // Loops because each round pulls at most what peek() reports.
        while (moved < want) {
            ItemStack peek = cabinet.peek(kind);
            if (peek.isEmpty()) {
                break;
            }
            // Only pull what fits in the inventory.
            int fit = Math.min(Math.min(want - moved, peek.getCount()), room(peek));
            if (fit <= 0) {
                break;
            }
            ItemStack stack = cabinet.take(kind, fit);
            int taken = stack.getCount();
            inventory.add(stack);
            if (stack.isEmpty()) {
                moved += taken;
            } else {
                // add() took what fit and left the rest — hand that back to the cabinet.
                cabinet.insert(stack);
                if (!stack.isEmpty()) {
                    player.drop(stack, false);
                }
                // Only what stayed in the inventory counts as moved. Anything handed back or
                // dropped does not.
                moved += taken - stack.getCount();
                break;
            }
        }
        // Nothing moved, so the inventory is left unmarked and only the message is shown.
        if (moved == 0) {
            player.displayClientMessage(
                    Component.translatable("tcgpacks.storage_cabinet.inventory_full"), true);
            return;
        }
        inventory.setChanged();
    }

    /** How much of {@code stack} would fit in the player's inventory right now. */
    private int room(ItemStack stack) {
        int room = 0;
        for (ItemStack slot : inventory.items) {
            if (slot.isEmpty()) {
                // An empty slot holds a full stack of this item, even if the inventory would cap
                // it lower.
                room += stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(slot, stack)) {
                // For example, a slot holding 50 of a 64-stack item leaves room for 14.
                room += Math.max(0, slot.getMaxStackSize() - slot.getCount());
            }
        }
        return room;
    }

    private void storeAll(Player player) {
        int moved = 0;
        boolean left = false;
        for (ItemStack stack : inventory.items) {
            if (StorageCabinetContents.accepts(stack)) {
                moved += cabinet.insert(stack);
                // insert() shrinks the stack in place. Any accepted stack left non-empty means the
                // cabinet filled, and the capacity message then takes priority over the stored
                // count.
                left = left || !stack.isEmpty();
            }
        }
        inventory.setChanged();
        if (moved > 0) {
            player.level().playSound(null, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.5f, 1.2f);
        }
        player.displayClientMessage(
                left
                        ? Component.translatable("tcgpacks.storage_cabinet.full", StorageCabinetBlockEntity.capacity())
                        : moved == 0
                                ? Component.translatable("tcgpacks.storage_cabinet.stored_none")
                                : Component.translatable("tcgpacks.storage_cabinet.stored", moved, cabinet.total()),
                true);
    }

    private void insertCarried() {
        ItemStack carried = getCarried();
        int moved = cabinet.insert(carried);
        if (moved > 0) {
            // Replaces a fully consumed stack with EMPTY; otherwise it re-sets the shrunken stack.
            setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
        }
    }

    // --- Shift-click ----------------------------------------------------

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        // Accepted items always go to the cabinet, from any slot. Returning EMPTY stops the caller
        // from repeating the move.
        if (StorageCabinetContents.accepts(stack)) {
            // On the client nothing moves locally; the server performs the insert.
            if (cabinet != null && cabinet.insert(stack) > 0) {
                slot.setChanged();
            }
            return ItemStack.EMPTY;
        }
        // Only one direction exists: there are no cabinet slots to move things out of.
        ItemStack copy = stack.copy();
        // Main rows (0..26) go to the hotbar (27..35), and the hotbar goes to the main rows.
        boolean moved = index < INV_SLOTS
                ? moveItemStackTo(stack, INV_SLOTS, ALL_SLOTS, false)
                : moveItemStackTo(stack, 0, INV_SLOTS, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        // Returns the stack as it was before the move, which lets the caller try again.
        return copy;
    }
}
