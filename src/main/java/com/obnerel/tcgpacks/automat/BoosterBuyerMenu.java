package com.obnerel.tcgpacks.automat;

import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the Booster Buyer.
 *
 * <p>The block entity's settings and tallies reach the client through one-way data slots. Changes go
 * from the client as {@code clickMenuButton} calls, which the server dispatches to the block entity.</p>
 *
 * <ul>
 *   <li>Toggle: start / stop buying.</li>
 *   <li>Prev / Next: step through the buyable boosters.</li>
 *   <li>Less / More: packs per round.</li>
 *   <li>Pace: seconds per round (5 to 300).</li>
 *   <li>Reserve steps: raise or lower the spending floor.</li>
 * </ul>
 */
public class BoosterBuyerMenu extends AbstractContainerMenu {

    // Button ids.

    public static final int TOGGLE = 0;
    public static final int PREV   = 1;
    public static final int NEXT   = 2;
    public static final int LESS   = 3;
    public static final int MORE   = 4;
    public static final int PACE   = 5;

    /**
     * Reserve ±steps, in whole dollars — index 10 + i stands for RESERVE_STEPS[i].
     */
    public static final int RESERVE = 10;
    /**
     * Button id RESERVE + i adds RESERVE_STEPS[i] dollars, converted to cents. For example, id 12
     * adds -10 dollars, or -1000 cents.
     */
    public static final long[] RESERVE_STEPS = {-1000, -100, -10, +10, +100, +1000};

    /** Top edges of the pack pool and of the player inventory. */
    public static final int OUTPUT_Y = 98;
    public static final int INVENTORY_Y = 166;

    private final Container machine;
    private final ContainerData data;

    /**
     * Server side: the block entity, to dispatch button clicks to. {@code null} on the client.
     */
    @Nullable
    private final BoosterBuyerBlockEntity buyer;

    /** Client constructor (registered menu factory). */
    public BoosterBuyerMenu(int id, Inventory inventory) {
        // The client gets a blank 27-slot container and 22 data slots, both filled by sync. Buyer
        // is null, so clicks are never dispatched here.
        this(id, inventory, new SimpleContainer(BoosterBuyerBlockEntity.SIZE), new SimpleContainerData(22), null);
    }

    /** Server constructor, from {@code BoosterBuyerBlockEntity#createMenu}. */
    BoosterBuyerMenu(int id, Inventory inventory, BoosterBuyerBlockEntity buyer, ContainerData data) {
        this(id, inventory, buyer, data, buyer);
    }

    private BoosterBuyerMenu(int id, Inventory inventory, Container machine, ContainerData data,
                             @Nullable BoosterBuyerBlockEntity buyer) {
        super(ModMenus.BOOSTER_BUYER.get(), id);
        this.machine = machine;
        this.data = data;
        this.buyer = buyer;

        // Paired with stopOpen in removed.
        machine.startOpen(inventory.player);

        // The pool: three rows of nine, take-only.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(machine, col + row * 9, 8 + col * 18, OUTPUT_Y + row * 18) {
                    // Take-only: players can't put anything into the pool.
                    @Override public boolean mayPlace(ItemStack stack) { return false; }
                });

        MachineMenus.addInventory(this::addSlot, inventory, INVENTORY_Y);
        // Syncs the block entity's 22 values to the client.
        addDataSlots(data);
    }

    // ---- client side: decoded view of the synced data --------------------------------------

    public boolean enabled() { return data.get(0) != 0; }

    /** The chosen set, or {@code null} while nothing is chosen. */
    @Nullable
    public String setId() { return CardSets.idAt(data.get(1) - 1); }

    public Variant variant() {
        Variant[] all = Variant.values();
        // Clamped so a value out of range before sync can't index past the array.
        return all[Math.max(0, Math.min(all.length - 1, data.get(2)))];
    }

    public int amount() { return data.get(3); }

    public int seconds() {
        int pace = data.get(4);
        return BoosterBuyerBlockEntity.SECONDS[Math.max(0, Math.min(BoosterBuyerBlockEntity.SECONDS.length - 1, pace))];
    }

    public BoosterBuyerBlockEntity.Status status() {
        BoosterBuyerBlockEntity.Status[] all = BoosterBuyerBlockEntity.Status.values();
        return all[Math.max(0, Math.min(all.length - 1, data.get(5)))];
    }

    private long joined(int group) {
        int i = 6 + group * 4;
        // Rebuilds one long from its four parts, starting at index 6 + group × 4.
        return MachineBlockEntity.join(data.get(i), data.get(i + 1), data.get(i + 2), data.get(i + 3));
    }

    /**
     * Cents below a dollar are lost in transit, so the client sees a multiple of 100.
     */
    public long reserve() { return joined(0) * 100; }   // group 0 carries whole dollars

    public long bought() { return joined(1); }

    /**
     * The chosen booster's current wholesale quote, {@code -1} while nothing is chosen.
     */
    public long price() { return joined(2) - 1; } // group 2 carries price + 1

    /**
     * The balance of the machine's account.
     */
    public long balance() { return joined(3); }

    // ---- both sides: button ids → block entity ----------------------------------------------

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Button ids come from the client unchecked, so only known ones are accepted.
        boolean known = id >= TOGGLE && id <= PACE
                || id >= RESERVE && id < RESERVE + RESERVE_STEPS.length;
        // On the client, returning true lets the click be sent to the server. On the server,
        // unknown ids are rejected before dispatch.
        if (buyer == null || !known) return known;

        switch (id) {
            case TOGGLE -> buyer.toggle();
            case PREV -> buyer.cycle(-1);
            case NEXT -> buyer.cycle(1);
            case LESS -> buyer.setAmount(buyer.amount() - 1);
            case MORE -> buyer.setAmount(buyer.amount() + 1);
            case PACE  -> buyer.nextPace();
            // Reached only for ids RESERVE..RESERVE+5. setReserve clamps the result to
            // 0..MAX_RESERVE_DOLLARS.
            default -> buyer.setReserve(buyer.reserve() + RESERVE_STEPS[id - RESERVE] * 100);
        }
        return true;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        // The null target means nothing moves from the player inventory into the pool.
        return MachineMenus.quickMove(this, index, BoosterBuyerBlockEntity.SIZE, s -> null); /* the pool is take-only */
    }

    /**
     * Exposes the protected moveItemStackTo to MachineMenus.quickMove.
     */
    boolean move(ItemStack stack, int from, int to, boolean reverse) { return moveItemStackTo(stack, from, to, reverse); }

    @Override public boolean stillValid(Player player) { return machine.stillValid(player); }

    @Override public void removed(Player player) { super.removed(player); machine.stopOpen(player); }
}
