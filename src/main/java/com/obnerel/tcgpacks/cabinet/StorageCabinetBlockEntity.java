package com.obnerel.tcgpacks.cabinet;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Owned;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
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
 * Everything the cabinet holds lives here, on the server: stacks of items grouped by kind, the
 * owner, and the running counters derived from them.
 *
 * <h3>Capacity</h3>
 * {@link #capacity()} is a <em>stack</em> budget: {@link Config#STORAGE_CABINET_STACKS} item-slots,
 * each holding at most one stack of its item. Existing partial stacks of a kind are topped up
 * before a fresh slot is claimed.
 *
 * <h3>Persistence</h3>
 * The items are saved with {@link StorageCabinetContents#CODEC} under their own tag, and the owner
 * beside them. Loading is not gated by capacity, so a cabinet can hold more than {@code capacity}
 * but won't accept another item until it falls back under. As an item, the cabinet carries its
 * contents as the {@link ModComponents#STORAGE_CABINET} component.
 */
public class StorageCabinetBlockEntity extends BlockEntity implements Owned {
    /**
     * These keys are what saves are read back by. Renaming one makes an existing cabinet load
     * unowned or empty.
     */
    private static final String TAG_OWNER = "Owner";
    private static final String TAG_ITEMS = "Items";

    /**
     * The contents, one entry per kind, in first-insert order. A stack never exceeds its item's
     * stack size, and the newest stack of a kind is the one withdrawn from first.
     */
    private final Map<StorageCabinetContents.Kind, List<ItemStack>> stacks = new LinkedHashMap<>();
    /** Total items per kind. Derivable, but cheapest to keep. */
    private final Map<StorageCabinetContents.Kind, Integer> counts = new LinkedHashMap<>();
    /** Occupied item-slots: the number of stored stacks. */
    private int used;
    /** Every item in the cabinet. */
    private long total;
    /**
     * Null means unowned, and then anyone may manage the cabinet.
     */
    private @Nullable UUID owner;
    /** Open storage menus, told about every change. Weak so a closed menu isn't kept alive by us. */
    private final Set<StorageCabinetMenu> watchers = Collections.newSetFromMap(new WeakHashMap<>());
    /** Stable for this block's life. */
    private final IItemHandler inserter = new Inserter();

    public StorageCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STORAGE_CABINET.get(), pos, state);
    }

    // region state

    /** How many of {@code kind} the cabinet holds. */
    public int count(StorageCabinetContents.Kind kind) {
        // A kind not held reads 0. The map never keeps a zero or negative count, because changed
        // removes it.
        return counts.getOrDefault(kind, 0);
    }

    /** How many items the cabinet holds, in total. */
    public long total() {
        return total;
    }

    /** Occupied item-slots (each at most a stack's worth), against {@link #capacity()}. */
    public int used() {
        return used;
    }

    /** How many distinct kinds the cabinet holds. */
    public int distinct() {
        return counts.size();
    }

    public boolean isEmpty() {
        // No empty stack is ever stored, so zero stacks also means zero items.
        return used == 0;
    }

    /** The {@link Config#STORAGE_CABINET_STACKS} item-slots the cabinet holds. Read fresh every call. */
    public static int capacity() {
        return Config.STORAGE_CABINET_STACKS.get();
    }

    /** Every distinct kind held, with its count. */
    public List<StorageCabinetContents.Entry> entries() {
        List<StorageCabinetContents.Entry> out = new ArrayList<>(counts.size());
        counts.forEach((k, n) -> out.add(new StorageCabinetContents.Entry(k, n)));
        return out;
    }

    /** Snapshot of the contents, as the component the cabinet drops. */
    public StorageCabinetContents contents() {
        // Sized by used, since each stored stack is one slot. The order is kinds in first-insert
        // order, and each kind's stacks oldest first.
        List<ItemStack> all = new ArrayList<>(used);
        for (List<ItemStack> list : stacks.values()) {
            all.addAll(list);
        }
        return new StorageCabinetContents(all);
    }

    // endregion

    // region ownership

    public @Nullable UUID owner() {
        return owner;
    }

    @Override
    public boolean mayManage(Player player) {
        // Permission level 2 lets such players manage any cabinet whatever its owner.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    /** The insert-only item handler exposed to automation. */
    public IItemHandler inserter() {
        return inserter;
    }

    public void setOwner(@Nullable UUID owner) {
        this.owner = owner;
        setChanged();
    }

    // endregion

    // region insertion

    /** How many of {@code stack} could be absorbed right now, capacity included. */
    public int fits(ItemStack stack) {
        if (!StorageCabinetContents.accepts(stack)) {
            return 0;
        }
        int max = stack.getMaxStackSize();
        int room = 0;
        // Top up the kind's existing stacks first: they cost no new slot.
        List<ItemStack> same = stacks.get(StorageCabinetContents.Kind.of(stack));
        if (same != null) {
            for (ItemStack s : same) {
                // A kind ignores the seed and pack values, so one kind can hold stacks that differ
                // in those. Only an exact match can be topped up.
                if (ItemStack.isSameItemSameComponents(s, stack)) {
                    room += Math.max(0, max - s.getCount());
                }
            }
        }
        // Loading may leave used above capacity, so the free slots are clamped at 0. Long math
        // keeps a large configured capacity times max from overflowing. Example: max 16, partial
        // stacks of 10 and 14 (room 8), capacity 10, used 8 → 8 + 2×16 = 40, so a stack of 64
        // yields 40.
        long freeSlots = Math.max(0, capacity() - (long) used);
        // Never more than the stack's own count, so the cast to int holds.
        return (int) Math.min(stack.getCount(), (long) room + freeSlots * max);
    }

    /**
     * Take what fits, consuming it from {@code stack}.
     *
     * @return how many were taken
     */
    public int insert(ItemStack stack) {
        // Everything below places exactly these n items, which fits has already checked against
        // capacity.
        int n = fits(stack);
        if (n <= 0) {
            return 0;
        }
        var kind = StorageCabinetContents.Kind.of(stack);
        // With n > 0 something is always added, so this never leaves an empty list behind.
        List<ItemStack> list = stacks.computeIfAbsent(kind, k -> new ArrayList<>());
        int max = stack.getMaxStackSize();
        // Partial stacks of this kind first — these are the slots already counted...
        int left = n;
        for (ItemStack s : list) {
            if (left <= 0) {
                break;
            }
            // This uses the same exact-match rule as fits, so the slots counted there are the ones
            // filled here.
            if (ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < max) {
                int m = Math.min(left, max - s.getCount());
                s.grow(m);
                left -= m;
            }
        }
        // ...then fresh slots for the rest.
        while (left > 0) {
            int m = Math.min(left, max);
            // Each fresh slot holds at most one full stack, with the inserted stack's exact
            // components, seed included.
            list.add(stack.copyWithCount(m));
            used++;
            left -= m;
        }
        // This must come after the copies. A stack shrunk to zero reads as empty and would copy as
        // empty.
        stack.shrink(n);
        changed(kind, n);
        return n;
    }

    // endregion

    // region withdrawal

    /** The stack {@link #take} would draw from, without touching anything. */
    public ItemStack peek(StorageCabinetContents.Kind kind) {
        List<ItemStack> list = stacks.get(kind);
        // The last stack in the list is the newest, the same one take draws from.
        return list == null || list.isEmpty() ? ItemStack.EMPTY : list.get(list.size() - 1);
    }

    /**
     * Up to {@code wanted} items off the newest stack of {@code kind}. Emptying that stack pops it,
     * and so frees its slot.
     *
     * @return the stack taken, or {@link ItemStack#EMPTY}
     */
    public ItemStack take(StorageCabinetContents.Kind kind, int wanted) {
        List<ItemStack> list = stacks.get(kind);
        if (list == null || list.isEmpty() || wanted <= 0) {
            return ItemStack.EMPTY;
        }
        ItemStack top = list.get(list.size() - 1);
        // Only the newest stack is drawn from, so the result can hold fewer than wanted even when
        // older stacks remain.
        ItemStack out = top.split(wanted);
        if (top.isEmpty()) {
            list.remove(list.size() - 1);
            used--;
            // Drops the kind once its last stack is gone, so the keys of stacks and counts stay
            // the same.
            if (list.isEmpty()) {
                stacks.remove(kind);
            }
        }
        changed(kind, -out.getCount());
        return out;
    }

    // endregion

    // region change tracking & menu sync

    private void changed(StorageCabinetContents.Kind kind, int delta) {
        // At zero or below the kind is removed, so distinct() and entries() only ever list kinds
        // actually held.
        int next = count(kind) + delta;
        if (next > 0) {
            counts.put(kind, next);
        } else {
            counts.remove(kind);
        }
        total += delta;
        for (StorageCabinetMenu watcher : watchers) {
            watcher.dirty(kind);
        }
        // Marks the block for saving after every change to the contents.
        setChanged();
    }

    /** Whole-cabinet change: replaces every stack and rebuilds the counters. */
    private void replace(StorageCabinetContents contents) {
        // The counters are rebuilt from scratch, so they match the new list whatever it holds,
        // over-capacity included.
        stacks.clear();
        counts.clear();
        used = 0;
        total = 0;
        for (ItemStack s : contents.items()) {
            if (s.isEmpty()) {
                continue;
            }
            var kind = StorageCabinetContents.Kind.of(s);
            // The copy keeps later growth or splitting here from reaching the contents object
            // passed in.
            stacks.computeIfAbsent(kind, k -> new ArrayList<>()).add(s.copy());
            counts.merge(kind, s.getCount(), Integer::sum);
            used++;
            total += s.getCount();
        }
        // Any kind may have changed, so every open menu resyncs fully.
        for (StorageCabinetMenu watcher : watchers) {
            watcher.dirtyAll();
        }
    }

    /**
     * A menu added here hears of every change until it is unwatched or collected.
     */
    void watch(StorageCabinetMenu menu) {
        watchers.add(menu);
    }

    void unwatch(StorageCabinetMenu menu) {
        watchers.remove(menu);
    }

    // endregion

    // region persistence

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An unowned cabinet writes no owner key, and loading reads its absence back as null.
        if (owner != null) {
            tag.putUUID(TAG_OWNER, owner);
        }
        // An empty cabinet writes no items tag, and loading treats a missing tag as EMPTY.
        if (used > 0) {
            StorageCabinetContents.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), contents())
                    .resultOrPartial(e -> TCGPacks.LOGGER.error("Storage cabinet at {} not saved: {}", worldPosition, e))
                    .ifPresent(t -> tag.put(TAG_ITEMS, t));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key clears any previous owner rather than keeping it.
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        StorageCabinetContents contents = StorageCabinetContents.EMPTY;
        if (tag.contains(TAG_ITEMS)) {
            // On a read error the partial result is kept if there is one. Otherwise the cabinet
            // loads empty.
            contents = StorageCabinetContents.CODEC
                    .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get(TAG_ITEMS))
                    .resultOrPartial(e -> TCGPacks.LOGGER.error("Storage cabinet at {} not read: {}", worldPosition, e))
                    .orElse(StorageCabinetContents.EMPTY);
        }
        // Whatever is here is here: a save may hold more than `capacity`, which only gates growth.
        replace(contents);
    }

    // endregion

    // region item form — the cabinet as the component it drops

    @Override
    protected void applyImplicitComponents(BlockEntity.DataComponentInput input) {
        super.applyImplicitComponents(input);
        StorageCabinetContents stored = input.get(ModComponents.STORAGE_CABINET.get());
        // No component, as with a cabinet item that carries no contents, leaves the current
        // contents untouched.
        if (stored != null) {
            replace(stored);
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An empty cabinet puts no contents component on its item.
        if (used > 0) {
            components.set(ModComponents.STORAGE_CABINET.get(), contents());
        }
    }

    public void removeComponentsFromTag(CompoundTag tag) {
        // The items travel as the component; the owner stays in the tag.
        tag.remove(TAG_ITEMS);
    }

    // endregion

    /**
     * The insert-only view automation gets: one slot that always reads empty, and every insert goes
     * through {@link #insert}, so the capacity check can't be bypassed.
     */
    private final class Inserter implements IItemHandler {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return ItemStack.EMPTY;  // nothing to pull out of here, ever
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A removed cabinet hands the whole stack back.
            if (stack.isEmpty() || isRemoved()) {
                return stack;
            }
            int n = fits(stack);
            if (n <= 0) {
                return stack;
            }
            if (!simulate) {
                // Inserts a copy, because handler callers expect their stack untouched and the
                // remainder returned. A simulation computes the same n without storing anything.
                insert(stack.copyWithCount(n));
            }
            // When everything fit, this is a zero-count copy, which reads as empty.
            return stack.copyWithCount(stack.getCount() - n);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return StorageCabinetContents.accepts(stack);
        }
    }
}
