package com.obnerel.tcgpacks.cardbox;

import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.registry.ModMenus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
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
 * A card box's inventory screen. Its only slots are the player's inventory and hotbar; the box's counts
 * reach the client through a {@linkplain CardBoxMirror mirror}, sent as full or partial
 * {@link CardBoxPayloads.Sync} payloads.
 */
public class CardBoxMenu extends AbstractContainerMenu {
    // Screen layout, in pixels.
    public static final int WIDTH = 240;
    public static final int HEIGHT = 256;

    public static final int GRID_X = 8;
    public static final int GRID_Y = 64;
    public static final int COLUMNS = 12;
    public static final int ROWS = 5;
    public static final int CELL = 18;

    public static final int INV_X = 39;
    public static final int INV_Y = 174;
    public static final int HOTBAR_Y = 232;

    private static final int INV_SLOTS = 27;
    private static final int ALL_SLOTS = 36;

    private final Inventory inventory;
    private final BlockPos pos;
    /** Server-side only. Its presence is what makes this the server menu rather than the client copy. */
    @Nullable
    private final CardBoxBlockEntity box;

    /** What the player asked the box to do. */
    public enum Action {
        /** One copy of the named printing. */
        TAKE_ONE,
        /** Up to a stack of the named printing. */
        TAKE_STACK,
        /** Every plain card in the player's inventory. */
        STORE_ALL,
        /** Whatever is carried on the cursor, if it is a plain card. */
        INSERT_CARRIED
    }

    private final CardBoxMirror mirror = new CardBoxMirror();
    /** Printings whose counts changed since the last flush. */
    private final Set<CardRef> dirty = new LinkedHashSet<>();
    private boolean needsFull;

    /** Client constructor: reads the box's position from the buffer. */
    public CardBoxMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        // The client menu never has the box. It sees the counts only through the mirror.
        this(id, inventory, data.readBlockPos(), null);
    }

    public CardBoxMenu(int id, Inventory inventory, CardBoxBlockEntity box) {
        this(id, inventory, box.getBlockPos(), box);
    }

    private CardBoxMenu(int id, Inventory inventory, BlockPos pos, @Nullable CardBoxBlockEntity box) {
        super(ModMenus.CARD_BOX.get(), id);
        this.inventory = inventory;
        this.pos = pos;
        this.box = box;

        // The only slots are the player's own inventory and hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Menu slots 0–26 are inventory slots 9–35, and 27–35 are the hotbar, inventory
                // slots 0–8. Row 1, column 2 is inventory slot 20, at x 75, y 192.
                addSlot(new Slot(inventory, col + row * 9 + 9, INV_X + col * CELL, INV_Y + row * CELL));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, INV_X + col * CELL, HOTBAR_Y));
        }

        if (box != null) {
            // The first flush must send the whole collection.
            box.watch(this);
            needsFull = true;
        }
    }

    public BlockPos pos() {
        return pos;
    }

    /** The counts as they stand — the screen's entire view of the box. */
    public CardBoxMirror mirror() {
        return mirror;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client copy is always valid; the server decides.
        if (box == null) return true;
        return !box.isRemoved()
            && player.level().getBlockEntity(pos) == box
            && box.mayManage(player)
            && player.canInteractWithBlock(pos, 4.0);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        // Unwatching keeps a closed menu from collecting dirty printings.
        if (box != null) box.unwatch(this);
    }

    // =========================================================================================
    //  Mirror sync
    // =========================================================================================

    /** Mark one printing for resending — what the box calls when that printing's count changed. */
    void dirty(CardRef ref) {
        dirty.add(ref);
    }

    void dirtyAll() {
        needsFull = true;
    }

    /**
     * What to send if anything changed since the last call, or {@code null} if nothing did: the whole
     * collection when a full resend is due, otherwise only the changed printings.
     */
    @Nullable
    CardBoxPayloads.Sync takeSync() {
        if (box == null) return null;

        CardBoxPayloads.Sync sync;
        if (needsFull) {
            // Every sync carries the capacity, so the client tracks config changes.
            sync = new CardBoxPayloads.Sync(containerId, true, CardBoxBlockEntity.capacity(), box.contents().entries());
        } else if (dirty.isEmpty()) {
            return null;
        } else {
            var changed = new ArrayList<CardBoxContents.Entry>(dirty.size());
            // The count is read at flush time. A printing emptied since it was marked goes out as
            // 0.
            for (var ref : dirty) changed.add(new CardBoxContents.Entry(ref, box.count(ref)));
            sync = new CardBoxPayloads.Sync(containerId, false, CardBoxBlockEntity.capacity(), changed);
        }
        // Reset only after the payload is built, so no change marked before this call is lost.
        needsFull = false;
        dirty.clear();
        return sync;
    }

    private void flush() {
        // Only the server menu of a connected player sends anything.
        if (!(box != null && inventory.player instanceof ServerPlayer player) || player.connection == null) return;
        var sync = takeSync();
        if (sync != null) PacketDistributor.sendToPlayer(player, sync);
    }

    @Override
    public void sendAllDataToRemote() {
        super.sendAllDataToRemote();
        // Whenever vanilla resends everything, the mirror is rebuilt too.
        needsFull = box != null;
        flush();
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        flush();
    }

    // =========================================================================================
    //  Actions
    // =========================================================================================

    public void handle(Player player, Action action, @Nullable CardRef card) {
        // Actions arrive from the client, so validity is checked again here.
        if (box == null || !stillValid(player)) return;

        switch (action) {
            case TAKE_ONE -> take(player, card, 1);
            case TAKE_STACK -> take(player, card, 64);
            case STORE_ALL -> storeAll(player);
            case INSERT_CARRIED -> insertCarried();
        }
        broadcastChanges();
    }

    private void take(Player player, @Nullable CardRef card, int n) {
        int want = card == null ? 0 : Math.min(n, box.count(card));
        if (want <= 0) return;

        // Never more than the inventory has room for.
        var stack = CardBoxBlockEntity.cardStack(card, want);
        // Checked before adding, so the box never gives out more than the inventory can take.
        want = Math.min(want, room(stack));
        if (want <= 0) {
            player.displayClientMessage(Component.translatable("tcgpacks.card_box.inventory_full"), true);
            return;
        }
        stack.setCount(want);

        // add shrinks the stack by however much the inventory accepted.
        inventory.add(stack);
        // Only what the inventory actually took leaves the box.
        int moved = want - stack.getCount();
        if (moved <= 0) {
            player.displayClientMessage(Component.translatable("tcgpacks.card_box.inventory_full"), true);
            return;
        }
        box.remove(card, moved);
        inventory.setChanged();
    }

    /** How many of {@code stack} the player's main inventory still has room for. */
    private int room(ItemStack stack) {
        int room = 0;
        // This covers the 36 main inventory and hotbar slots only. With a max stack size of 64,
        // two empty slots plus one holding 60 of the same card give 64 + 64 + 4 = 132.
        for (var here : inventory.items) {
            if (here.isEmpty()) {
                room += stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(here, stack)) {
                room += Math.max(0, here.getMaxStackSize() - here.getCount());
            }
        }
        return room;
    }

    private void storeAll(Player player) {
        int moved = 0;
        boolean left = false;
        // Plain cards only; anything else stays where it is.
        for (var stack : inventory.items) {
            if (CardBoxBlockEntity.plainCard(stack) != null) {
                moved += box.insert(stack);
                // Any card left behind makes the "full" message win over the stored count.
                left |= !stack.isEmpty();
            }
        }
        inventory.setChanged();

        if (moved > 0) {
            player.level().playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.6f, 1.2f);
        }

        player.displayClientMessage(left
            ? Component.translatable("tcgpacks.card_box.full", CardBoxBlockEntity.capacity())
            : moved == 0
                ? Component.translatable("tcgpacks.card_box.stored_none")
                : Component.translatable("tcgpacks.card_box.stored", moved, box.total()), true);
    }

    /** Puts the carried stack into the box, as far as it is a plain card and there is room. */
    private void insertCarried() {
        var carried = getCarried();
        int moved = box.insert(carried);
        // Set again so the cursor change is noticed, and cleared to EMPTY once it is used up.
        if (moved > 0) setCarried(carried.isEmpty() ? ItemStack.EMPTY : carried);
    }

    // =========================================================================================
    //  Shift-click
    // =========================================================================================

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        var stack = slot.getItem();

        // Plain cards go into the box; whatever does not fit stays in the slot.
        if (CardBoxBlockEntity.plainCard(stack) != null) {
            if (box != null && box.insert(stack) > 0) slot.setChanged();
            // Returning EMPTY stops the shift-click from repeating on this slot.
            return ItemStack.EMPTY;
        }

        // Anything else moves between the main inventory and the hotbar.
        var before = stack.copy();
        // A main-inventory slot moves to the hotbar; a hotbar slot moves to the main inventory.
        boolean moved = index < INV_SLOTS
            ? moveItemStackTo(stack, INV_SLOTS, ALL_SLOTS, false)
            : moveItemStackTo(stack, 0, INV_SLOTS, false);
        if (!moved) return ItemStack.EMPTY;

        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the stack as it was before tells the caller that something moved.
        return before;
    }
}
