/*
 * A block entity that turns boosters in nine input slots into card items in 27 output slots, one
 * pack per round on the server tick. serverTick picks the lowest booster slot, counts ticks up to
 * ticksPerPack, then calls openOne. openOne tries the whole pack on a copy of the slots and keeps
 * the result only if every card fits. Hoppers reach the inputs from above and the sides and the
 * outputs from below, and the menu reads state through data. Only enabled, pace and the opened
 * count are saved.
 */
package com.obnerel.tcgpacks.automat;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.open.PackOpening;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

// Opens boosters: 9 input slots, 27 output slots for the cards.
public class PackOpenerBlockEntity extends MachineBlockEntity {
    /**
     * Slots 0 to 8 are inputs and slots 9 to 35 are outputs.
     */
    public static final int INPUTS = 9;
    public static final int OUTPUTS = 27;
    public static final int SIZE = INPUTS + OUTPUTS;

    // Seconds per pack; the button cycles through them on the machine.
    public static final int[] SECONDS = {1, 2, 5, 10, 30};
    /**
     * An index into SECONDS: 1 means 2 seconds, or 40 ticks, per pack.
     */
    static final int DEFAULT_PACE = 1;

    /**
     * Gives the numbers from 'from' up to to - 1, in order.
     */
    private static int[] range(int from, int to) {
        return IntStream.range(from, to).toArray();
    }

    // Hoppers from above and from the side put boosters in; below, the
    // cards are taken out and nothing goes in.
    private static final int[] IN_SLOTS = range(0, INPUTS);
    private static final int[] OUT_SLOTS = range(INPUTS, SIZE);

    /**
     * FULL means the last attempt found no room for the whole pack.
     */
    public enum Status { OFF, WAITING, OPENING, FULL }

    /**
     * The opener starts switched on; a missing Enabled tag on load also means on.
     */
    private boolean enabled = true;
    private int pace = DEFAULT_PACE;
    /**
     * Lifetime count of opened packs; it is saved and never reset here.
     */
    private long opened;
    /**
     * Ticks counted toward the next pack; it goes back to 0 after each attempt, on toggle, on a
     * pace change and when there are no boosters.
     */
    private int timer;
    private Status status = Status.WAITING;

    // 0: enabled, 1: pace, 2: status, 3: timer 0..100, 4..7: parts of opened.
    final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> enabled ? 1 : 0;
                case 1 -> pace;
                case 2 -> status.ordinal();
                // Progress in percent: 20 of 40 ticks gives 50. The max(1, …) guards against
                // dividing by zero.
                case 3 -> Math.min(100, timer * 100 / Math.max(1, ticksPerPack()));
                default -> part(opened, index - 4);
            };
        }

        @Override
        public void set(int index, int value) {}

        @Override
        public int getCount() {
            // Eight values: indexes 0 to 3 plus four parts of opened.
            return 8;
        }
    };

    public PackOpenerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PACK_OPENER.get(), pos, state, SIZE);
    }

    public static boolean isBooster(ItemStack stack) {
        return BoosterPackItem.setOf(stack) != null;
    }

    int ticksPerPack() {
        // Clamps pace to the table, then turns seconds into server ticks at 20 per second: pace 4
        // gives 30 × 20 = 600 ticks.
        return SECONDS[Math.max(0, Math.min(SECONDS.length - 1, pace))] * 20;
    }

    public long opened() {
        return opened;
    }

    public Status status() {
        return status;
    }

    /**
     * Restarts the round, and sets status right away so the menu shows the change before the next
     * tick.
     */
    void toggle() {
        enabled = !enabled;
        timer = 0;
        status = enabled ? Status.WAITING : Status.OFF;
        setChanged();
    }

    void nextPace() {
        // Cycles 0 to 4, then back to 0; the reset timer makes the new pace count from zero.
        pace = (pace + 1) % SECONDS.length;
        timer = 0;
        setChanged();
    }

    @Override
    void serverTick() {
        if (!enabled) {
            status = Status.OFF;
            return;
        }
        int slot = firstBooster();
        if (slot < 0) {
            status = Status.WAITING;
            timer = 0;
            return;
        }
        // The timer is raised before the comparison, so the ticksPerPack-th call opens. FULL is
        // kept while waiting, until the next attempt succeeds.
        if (++timer < ticksPerPack()) {
            if (status != Status.FULL) status = Status.OPENING;
            return;
        }
        timer = 0;
        // A failed open leaves the booster in place and tries again after another full round.
        status = openOne(slot) ? Status.OPENING : Status.FULL;
    }

    private int firstBooster() {
        // Always the lowest-numbered slot that holds a booster; the other slots wait their turn.
        for (int i = 0; i < INPUTS; i++)
            if (isBooster(getItem(i))) return i;
        return -1;
    }

    // Opens the booster in a slot or does nothing: either the whole pack
    // fits, or the booster stays.
    public boolean openOne(int slot) {
        // Without a level there is no random and no place for the sound, so nothing opens.
        if (level == null) return false;
        ItemStack booster = getItem(slot);
        if (!isBooster(booster)) return false;
        Variant variant = BoosterPackItem.variantOf(booster);
        List<ItemStack> cards = new ArrayList<>();
        // Every card takes its variant from the booster's own variant.
        for (CardSet.Pull p : PackOpening.revealPulls(BoosterPackItem.pulls(booster, level.getRandom())))
            cards.add(CardItem.stack(p.card(), p.variantIn(variant)));
        // First a dress rehearsal on a copy of the slots, then unpack.
        NonNullList<ItemStack> after = copyItems();
        // fill gets a copy of each card, so the cards list stays intact. If any card is left over,
        // the method returns before the real slots change.
        for (ItemStack card : cards)
            if (!fill(after, INPUTS, SIZE, card.copy()).isEmpty()) return false;
        // Removes one booster from the stack, so a slot holding several boosters opens them one at
        // a time.
        after.get(slot).shrink(1);
        replaceItems(after);
        opened++;
        // A null player means the page-turn sound plays for everyone nearby.
        level.playSound(null, worldPosition, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.5f, 1.2f);
        return true;
    }

    @Override
    public int[] getSlotsForFace(Direction side) {
        // Down gives the outputs; every other face, top included, gives the inputs.
        return side == Direction.DOWN ? OUT_SLOTS : IN_SLOTS;
    }

    @Override
    public boolean canPlaceItemThroughFace(int slot, ItemStack stack, Direction side) {
        // The side is not checked here. Boosters cannot enter from below only because the down
        // face offers output slots, where slot < INPUTS fails.
        return slot < INPUTS && isBooster(stack);
    }

    @Override
    public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) {
        // Only output slots, and only from below, so boosters can never be pulled out.
        return slot >= INPUTS && side == Direction.DOWN;
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        // Same rule when no side is involved: only a booster, and only into an input slot.
        return slot < INPUTS && isBooster(stack);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("block.tcgpacks.pack_opener");
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new PackOpenerMenu(id, inventory, this, data);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        enabled = !tag.contains("Enabled") || tag.getBoolean("Enabled");
        pace = tag.contains("Pace") ? Math.max(0, Math.min(SECONDS.length - 1, tag.getInt("Pace"))) : DEFAULT_PACE;
        opened = tag.getLong("Opened");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Enabled", enabled);
        tag.putInt("Pace", pace);
        tag.putLong("Opened", opened);
    }
}
