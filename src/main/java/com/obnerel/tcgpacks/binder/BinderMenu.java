package com.obnerel.tcgpacks.binder;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The menu of a configured binder. The cards live on the binder item itself; the menu
 * holds the player's inventory and the inventory slot the binder sits in (see
 * {@link BinderItem#open}).
 */
public class BinderMenu extends AbstractContainerMenu {

    /** Main inventory slots; the hotbar follows them. */
    private static final int INV_SLOTS = 27;

    /** Main inventory plus hotbar. */
    private static final int ALL_SLOTS = 36;

    /** Client-requested operation. The server performs it and syncs the item. */
    public enum Action {
        CLICK,
        TO_INVENTORY,
        SORT,
        RESET
    }

    private final Inventory inventory;
    private final int binderSlot;

    /** Client-side constructor: reads the binder slot written by {@link BinderItem#open}. */
    public BinderMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory, data.readVarInt());
    }

    public BinderMenu(int id, Inventory inventory, int binderSlot) {
        super(ModMenus.BINDER.get(), id);
        this.inventory = inventory;
        this.binderSlot = binderSlot;

        // Player inventory, then the hotbar.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Container slots 9 to 35 (main inventory) become menu slots 0 to 26. Hotbar
                // container slots 0 to 8 become menu slots 27 to 35, which is what INV_SLOTS and
                // ALL_SLOTS index.
                addSlot(slot(col + row * 9 + 9, 36 + col * 18, 180 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(slot(col, 36 + col * 18, 238));
        }

        // A binder held in the off hand (container slot 40) gets a hidden, locked slot.
        if (binderSlot == 40) {
            // Off-screen and inactive, so it can be neither seen nor changed.
            addSlot(new Slot(inventory, 40, -10_000, -10_000) {
                @Override public boolean mayPickup(Player p) { return false; }
                @Override public boolean mayPlace(ItemStack s) { return false; }
                @Override public boolean isActive() { return false; }
            });
        }
    }

    private Slot slot(int index, int x, int y) {
        // Only the slot holding the binder is locked. Every other inventory slot stays ordinary.
        if (index != binderSlot) {
            return new Slot(inventory, index, x, y);
        }
        // The binder being read is not an ordinary movable item inside its own
        // display. Otherwise shift-click, number-key or drag-split logic can remove and
        // then rewrite the very same stack in this menu's data slot.
        return new Slot(inventory, index, x, y) {
            @Override public boolean mayPickup(Player p) { return false; }
            @Override public boolean mayPlace(ItemStack s) { return false; }
        };
    }

    public ItemStack binder() {
        return inventory.getItem(binderSlot);
    }

    public BinderData data() {
        return Binder.data(binder());
    }

    public int binderSlot() {
        return binderSlot;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive()
                && binder().getItem() instanceof BinderItem
                && data() != null;
    }

    /** No number-key swap into the binder's own slot. */
    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // For SWAP the button is the hotbar index, or 40 for the off-hand key, so this blocks
        // swapping any stack into the binder's slot.
        if (clickType == ClickType.SWAP
                && (button == binderSlot || (button == 40 && binderSlot == 40))) return;
        // Clicks on the binder's own slot are ignored.
        if (slotId >= 0 && slotId < slots.size()
                && slots.get(slotId).getContainerSlot() == binderSlot
                && slots.get(slotId).container == inventory) {
            return;
        }
        super.clicked(slotId, button, clickType, player);
    }

    /**
     * Performs a client-requested action on the binder, then celebrates if the action
     * completed it.
     */
    public void handle(Player player, Action action, int sleeve) {
        // Actions arrive from the client, so the binder is re-checked before anything is changed.
        if (!stillValid(player)) return;
        ItemStack binder = binder();
        BinderData before = Binder.data(binder);
        // Completion is sampled before the action so that only the action that completes the
        // binder celebrates.
        boolean wasComplete = Binder.complete(before);
        switch (action) {
            case CLICK -> click(binder, sleeve);
            case TO_INVENTORY -> toInventory(player, binder, sleeve);
            case SORT -> sort(player, binder);
            case RESET -> reset(player, binder);
        }
        BinderData after = Binder.data(binder);
        if (after != null && !wasComplete && Binder.complete(after)) {
            celebrate(player, after);
        }
        inventory.setChanged();
        // Pushes the changed binder stack and cursor to the client.
        broadcastChanges();
    }

    /**
     * Click on a sleeve with the cursor stack: take, place, stack onto the carried cards,
     * or (custom binders only) swap a single card.
     */
    private void click(ItemStack binder, int sleeve) {
        BinderData data = Binder.data(binder);
        // The sleeve index comes from the client and is bounds-checked against the binder's
        // sleeves.
        if (sleeve < 0 || sleeve >= Binder.sleeves(data)) {
            return;
        }
        ItemStack carried = getCarried();
        boolean full = data.at(sleeve) != null;

        if (carried.isEmpty()) {
            if (full) {
                setCarried(Binder.take(binder, sleeve));
            }
            return;
        }
        if (!full) {
            Binder.place(binder, sleeve, carried);
            // The cursor is set again so it shows whatever placement left of the carried stack.
            setCarried(carried);
            return;
        }
        // Occupied: a matching carried stack picks the card up while it has room; custom
        // binders swap a single plain card.
        ItemStack inSleeve = Binder.cardStack(data.at(sleeve));
        // Picking up onto a matching stack stops once the carried stack is at its max size.
        if (ItemStack.isSameItemSameComponents(carried, inSleeve)
                && carried.getCount() < carried.getMaxStackSize()) {
            Binder.take(binder, sleeve);
            carried.grow(1);
            setCarried(carried);
            return;
        }
        // Swaps happen only in custom binders and only with a single plain card in hand.
        if (!data.modeEnum().ordered()
                && carried.getCount() == 1 && Binder.plainCard(carried) != null) {
            ItemStack out = Binder.take(binder, sleeve);
            if (Binder.place(binder, sleeve, carried)) {
                setCarried(out);
            } else {
                Binder.place(binder, sleeve, out); // placement refused: put the card back
            }
        }
    }

    /**
     * Moves a sleeve's card into the player's inventory.
     */
    private void toInventory(Player player, ItemStack binder, int sleeve) {
        BinderData data = Binder.data(binder);
        if (data.at(sleeve) == null) {
            return;
        }
        ItemStack card = Binder.cardStack(data.at(sleeve));
        // The card is put in the inventory first and taken from the sleeve only if that worked, so
        // a full inventory leaves the sleeve untouched.
        if (!inventory.add(card)) {
            player.displayClientMessage(Component.translatable("tcgpacks.binder.inventory_full"), true);
            return;
        }
        Binder.take(binder, sleeve);
    }

    private void sort(Player player, ItemStack binder) {
        int moved = Binder.sort(binder, inventory);
        player.displayClientMessage(moved == 0
                ? Component.translatable("tcgpacks.binder.sorted_none")
                : Component.translatable("tcgpacks.binder.sorted", moved), true);
    }

    /** Back to unconfigured — only while the binder is empty and nothing is carried. */
    private void reset(Player player, ItemStack binder) {
        BinderData data = Binder.data(binder);
        // Reset is refused while any card is filed or the cursor holds something.
        if (!data.isEmpty() || !getCarried().isEmpty()) {
            return;
        }
        Binder.store(binder, null);
        player.displayClientMessage(Component.translatable("tcgpacks.binder.reset"), true);
        // The menu closes because stillValid requires configured data.
        player.closeContainer(); // the binder is unconfigured now, so this menu no longer applies
    }

    /**
     * Announces a completed binder with a message, a sound and particles. No-op off the
     * server.
     */
    static void celebrate(Player player, BinderData data) {
        // Runs only on the server, so messages, sound and particles are not duplicated by the
        // client.
        if (player.level().isClientSide) {
            return;
        }
        CardSet set = CardSets.get(data.set());
        player.displayClientMessage(Component.translatable("tcgpacks.binder.complete",
                data.modeEnum().label(), set == null ? Component.literal(data.set()) : set.displayName())
                .withStyle(ChatFormatting.GOLD), false);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 0.8F, 1.0F);
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    player.getX(), player.getY() + 1.2, player.getZ(), 60, 0.6, 0.8, 0.6, 0.4);
        }
    }

    /**
     * Shift-click from the player inventory: cards file themselves where the mode wants
     * them; anything else moves between the main inventory and the hotbar.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        // The locked binder slot cannot be picked up, so shift-clicking the binder itself does
        // nothing.
        if (!slot.hasItem() || !slot.mayPickup(player)) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        BinderData data = data();
        // Cards go to the binder from any slot, hotbar included, before the inventory and hotbar
        // move is considered.
        if (data != null && Binder.plainCard(stack) != null) {
            boolean wasComplete = Binder.complete(data);
            int free = Binder.freeSlotFor(data, Binder.plainCard(stack));
            // freeSlotFor returns -1 when no sleeve is free for the card.
            if (free >= 0 && Binder.place(binder(), free, stack)) {
                slot.setChanged();
                BinderData after = data();
                if (!wasComplete && after != null && Binder.complete(after)) {
                    celebrate(player, after);
                }
                // Returning the pre-move copy lets the shift-click repeat while the slot still
                // holds the same item. Returning EMPTY stops it.
                return before;
            }
            // No free sleeve for this card: it stays where it is.
            return ItemStack.EMPTY;
        }
        // Main inventory to hotbar and back.
        if (index >= ALL_SLOTS) return ItemStack.EMPTY;
        // Main inventory goes to the hotbar, and the hotbar goes to the main inventory.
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
        return before;
    }
}
