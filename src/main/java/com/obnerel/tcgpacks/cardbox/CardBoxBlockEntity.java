package com.obnerel.tcgpacks.cardbox;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.store.Owned;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Stores plain cards as counts per printing rather than as item stacks.
 *
 * <p>Item access goes through two handlers:
 *
 * <ul>
 *   <li>{@link #inserter} — takes plain cards in; anything else is rejected.</li>
 *   <li>{@link #drawer} — hands out the printing {@link #next()} names, up to a stack at a time, and
 *       passes insertions into its second slot on to the inserter.</li>
 * </ul>
 */
public class CardBoxBlockEntity extends BlockEntity implements Owned {
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_CARDS = "Cards";

    /** Per printing. The {@link CardRef} fields — variant included — are the whole card. */
    private final Map<CardRef, Integer> counts = new LinkedHashMap<>();
    /** The sum of all counts, kept beside {@link #counts} rather than summed out of it. */
    private long total;

    @Nullable
    private UUID owner;
    /**
     * Weakly held, so a menu that never unwatches does not stay alive because of the box.
     */
    private final Set<CardBoxMenu> watchers = Collections.newSetFromMap(new WeakHashMap<>());
    private final IItemHandler inserter = new Inserter();
    private final IItemHandler drawer = new Drawer();
    /**
     * The printing the drawer hands out next, the first by {@link CardBoxContents#ORDER}. Cached, and
     * cleared whenever the counts change.
     */
    @Nullable
    private CardRef next;

    public CardBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CARD_BOX.get(), pos, state);
    }

    /**
     * The card this stack is, provided it is <i>only</i> that: a known printing on a plain card stack
     * with nothing else attached. Otherwise {@code null}.
     */
    @Nullable
    public static CardRef plainCard(ItemStack stack) {
        // The item is rebuilt from the CardRef alone and compared with this one, so any extra
        // component rules the stack out. The box keeps nothing but the printing, so that component
        // would be lost on the way out.
        var ref = CardItem.refOf(stack);
        return ref == null || stack.isEmpty()
            || ref.resolve() == null
            || !ItemStack.isSameItemSameComponents(stack, cardStack(ref, 1)) ? null : ref;
    }

    /** A stack of {@code count} plain cards of the given printing. */
    public static ItemStack cardStack(CardRef ref, int count) {
        var stack = new ItemStack(ModItems.CARD.get(), count);
        stack.set(ModComponents.CARD.get(), ref);
        return stack;
    }

    public int count(CardRef ref) {
        return counts.getOrDefault(ref, 0);
    }

    public long total() {
        return total;
    }

    public int distinct() {
        return counts.size();
    }

    public boolean isEmpty() {
        return counts.isEmpty();
    }

    /** The configured cap on the total number of cards in one box. */
    public static long capacity() {
        return Config.CARD_BOX_CAPACITY.get();
    }

    public long room() {
        // Clamped so that a total above the cap gives 0 rather than a negative room. With a
        // capacity of 1000 and a total of 1200, room is 0.
        return Math.max(0, capacity() - total);
    }

    public CardBoxContents contents() {
        return CardBoxContents.of(counts);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    @Override
    public boolean mayManage(Player player) {
        // An unowned box is open to anyone, and permission level 2 overrides the owner.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /** The insertion face. */
    public IItemHandler inserter() {
        return inserter;
    }

    /** The drawing face. */
    public IItemHandler drawer() {
        return drawer;
    }

    /**
     * Which printing {@link #drawer()} draws next — the first by {@link CardBoxContents#ORDER} — or
     * {@code null} when the box is empty. Recomputed only after the counts change.
     */
    @Nullable
    public CardRef next() {
        if (next == null && !counts.isEmpty()) {
            // ORDER never ties two distinct printings, so the cached choice does not depend on map
            // order.
            next = counts.keySet().stream().min(CardBoxContents.ORDER).orElse(null);
        }
        return next;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /**
     * Absorb as much of {@code stack} as there is room for, shrinking it. Returns the amount taken, so
     * the caller is left holding the remainder.
     */
    public int insert(ItemStack stack) {
        var ref = plainCard(stack);
        if (ref == null) return 0;

        // Stack counts are ints, so the min always fits an int and the cast cannot overflow.
        int n = (int) Math.min(stack.getCount(), room());
        if (n <= 0) return 0;

        add(ref, n);
        stack.shrink(n);
        return n;
    }

    /** Take up to {@code max} of a printing, returning how many actually left the box. */
    public int remove(CardRef ref, int max) {
        // A negative max is treated as 0, and never more than is held leaves the box.
        int n = Math.min(count(ref), Math.max(0, max));
        if (n > 0) add(ref, -n);
        return n;
    }

    private void add(CardRef ref, int delta) {
        int updated = count(ref) + delta;
        // A printing that reaches 0 is dropped, so counts only ever holds positive values, which
        // distinct() and isEmpty() rely on.
        if (updated > 0) counts.put(ref, updated);
        else counts.remove(ref);
        // total must move with every change here to stay equal to the sum of counts.
        total += delta;
        // Adding or emptying a printing can change which one comes first.
        this.next = null;

        // Each open menu resends just this printing on its next flush.
        for (var menu : watchers) menu.dirty(ref);
        setChanged();
    }

    /**
     * Rebuilds from scratch. Duplicate printings are summed, counts of 0 or less are skipped, and
     * every menu gets a full resend.
     */
    private void replace(CardBoxContents contents) {
        counts.clear();
        total = 0;
        next = null;
        for (var e : contents.entries()) {
            if (e.count() <= 0) continue;
            counts.merge(e.card(), e.count(), Integer::sum);
            total += e.count();
        }
        for (var menu : watchers) menu.dirtyAll();
    }

    void watch(CardBoxMenu menu) {
        watchers.add(menu);
    }

    void unwatch(CardBoxMenu menu) {
        watchers.remove(menu);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) tag.putUUID(TAG_OWNER, owner);
        if (!counts.isEmpty()) {
            // A partial encoding result is still written, so only the failing part is lost.
            CardBoxContents.CODEC.encodeStart(NbtOps.INSTANCE, contents())
                .resultOrPartial(e -> TCGPacks.LOGGER.error("Card box at {} not saved: {}", worldPosition, e))
                .ifPresent(t -> tag.put(TAG_CARDS, t));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without an owner clears any owner held before the load.
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;

        var loaded = CardBoxContents.EMPTY;
        if (tag.contains(TAG_CARDS)) {
            loaded = CardBoxContents.CODEC.parse(NbtOps.INSTANCE, tag.get(TAG_CARDS))
                .resultOrPartial(e -> TCGPacks.LOGGER.error("Card box at {} not read: {}", worldPosition, e))
                .orElse(CardBoxContents.EMPTY);
        }
        // Runs even when the tag has no cards, so counts from before the load are cleared.
        replace(loaded);
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        var from = input.get(ModComponents.CARD_BOX.get());
        // A box placed from an item takes the cards that item carried.
        if (from != null) replace(from);
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An empty box writes no component.
        if (!counts.isEmpty()) components.set(ModComponents.CARD_BOX.get(), contents());
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // The cards travel in the CARD_BOX component, so the tag's copy is dropped.
        tag.remove(TAG_CARDS);
    }

    /** Plain cards only, into the box — and nothing out. */
    private final class Inserter implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // The cards are not held as stacks, so there is nothing to show.
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // The caller's own stack is returned unchanged: a removed box, an empty stack, or one
            // that is not a plain card takes nothing.
            if (stack.isEmpty() || isRemoved() || plainCard(stack) == null) return stack;
            int n = (int) Math.min(stack.getCount(), room());
            if (n <= 0) return stack;
            // insert shrinks whatever it is given, so it gets a copy holding exactly n.
            if (!simulate) insert(stack.copyWithCount(n));
            // The remainder is a copy; the caller's stack is left untouched.
            return stack.copyWithCount(stack.getCount() - n);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            // The real limit is room(), not this number.
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The same rule {@link #insert} applies.
            return plainCard(stack) != null;
        }
    }

    /**
     * Out one printing at a time, chosen by {@link #next()}, and only while hopper extraction is enabled.
     *
     * <p>Slot {@link #OUT} shows up to a stack of that printing and hands it out; the other slot only
     * accepts insertions, which it passes on to the inserter.
     */
    private final class Drawer implements IItemHandler {
        private static final int OUT = 0;

        @Nullable
        private CardRef drawable() {
            // When the box is removed or hopper extraction is off, slot OUT shows nothing and
            // gives nothing.
            return isRemoved() || !Config.CARD_BOX_HOPPER_EXTRACT.get() ? null : next();
        }

        @Override
        public int getSlots() {
            // One to draw from, one to insert into.
            return 2;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            if (slot != OUT) return ItemStack.EMPTY;
            var ref = drawable();
            // No more than a stack is ever shown, however many the box holds.
            return ref == null ? ItemStack.EMPTY : cardStack(ref, Math.min(count(ref), 64));
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // The draw slot takes nothing; the other forwards to the inserter.
            return slot == OUT ? stack : inserter.insertItem(0, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            var ref = slot == OUT && amount > 0 ? drawable() : null;
            if (ref == null) return ItemStack.EMPTY;

            // When not simulating, the amount returned is what remove() actually took.
            int n = Math.min(Math.min(amount, 64), count(ref));
            if (!simulate) n = remove(ref, n);
            return n > 0 ? cardStack(ref, n) : ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Slot OUT accepts nothing. The other slot follows the inserter's rule.
            return slot != OUT && plainCard(stack) != null;
        }
    }
}
