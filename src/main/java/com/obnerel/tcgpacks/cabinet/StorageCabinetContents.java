package com.obnerel.tcgpacks.cabinet;

import com.mojang.serialization.Codec;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

/**
 * What a {@linkplain StorageCabinetBlockEntity storage cabinet} carries: its items, in order, each a
 * faithful {@link ItemStack} copy. Empty stacks are dropped and the list is immutable.
 *
 * <p>{@link #accepts} decides what the cabinet will hold: a booster pack or box with a set, a
 * sealed product with a product, or a slab whose card resolves.
 */
public final class StorageCabinetContents {
    public static final StorageCabinetContents EMPTY = new StorageCabinetContents(List.of());

    /**
     * Decoding goes through the constructor, so empty stacks in saved data are dropped.
     */
    public static final Codec<StorageCabinetContents> CODEC = ItemStack.CODEC.listOf()
            .xmap(StorageCabinetContents::new, StorageCabinetContents::items);
    public static final StreamCodec<RegistryFriendlyByteBuf, StorageCabinetContents> STREAM_CODEC =
            ItemStack.LIST_STREAM_CODEC.map(StorageCabinetContents::new, StorageCabinetContents::items);

    private final List<ItemStack> items;

    public StorageCabinetContents(List<ItemStack> items) {
        // Each stack is copied, so later changes to the caller's stacks don't reach this snapshot.
        List<ItemStack> copy = new ArrayList<>(items.size());
        for (ItemStack s : items) {
            if (!s.isEmpty()) {
                copy.add(s.copy());
            }
        }
        this.items = Collections.unmodifiableList(copy);
    }

    public List<ItemStack> items() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** How many items this snapshot holds, in total. */
    public long total() {
        // Long, because the sum over many stacks can pass the int range.
        long n = 0;
        for (ItemStack s : items) {
            n += s.getCount();
        }
        return n;
    }

    /** The distinct kinds, with counts, in first-seen order. */
    public List<Entry> entries() {
        Map<Kind, Integer> counts = new LinkedHashMap<>();
        for (ItemStack s : items) {
            counts.merge(Kind.of(s), s.getCount(), Integer::sum);
        }
        List<Entry> out = new ArrayList<>(counts.size());
        counts.forEach((k, n) -> out.add(new Entry(k, n)));
        return out;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only with the same stacks in the same order, counts and components included.
        return o instanceof StorageCabinetContents other && ItemStack.listMatches(items, other.items);
    }

    @Override
    public int hashCode() {
        return ItemStack.hashStackList(items);
    }

    @Override
    public String toString() {
        return "StorageCabinetContents" + items;
    }

    // region what the cabinet holds

    /** The four kinds of thing the cabinet files. */
    public enum Type {
        BOOSTER("booster"),
        DISPLAY("display"),
        PRODUCT("product"),
        SLAB("slab");

        public final String key;

        Type(String key) {
            this.key = key;
        }
    }

    /** What this stack is, or {@code null} if the cabinet won't hold it. */
    public static @Nullable Type typeOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return null;
        }
        if (stack.getItem() instanceof BoosterPackItem) {
            // A pack, box or product without its set or product is refused, not filed elsewhere.
            return BoosterPackItem.setOf(stack) != null ? Type.BOOSTER : null;
        }
        if (stack.getItem() instanceof BoosterBoxItem) {
            return BoosterBoxItem.setOf(stack) != null ? Type.DISPLAY : null;
        }
        if (stack.getItem() instanceof SealedProductItem) {
            return SealedProductItem.productOf(stack) != null ? Type.PRODUCT : null;
        }
        // Slabs are checked last. A slab whose card doesn't resolve is refused.
        Slab slab = CardValue.slab(stack);
        if (slab != null) {
            return slab.card().resolve() != null ? Type.SLAB : null;
        }
        return null;
    }

    public static boolean accepts(ItemStack stack) {
        return typeOf(stack) != null;
    }

    // endregion

    /**
     * The unit of grouping: a single-item form of a stack with the booster seed removed and a box's
     * per-pack values zeroed, so such stacks group as one kind. The stored stacks themselves stay exact.
     */
    public static final class Kind {
        public static final StreamCodec<RegistryFriendlyByteBuf, Kind> STREAM_CODEC =
                ItemStack.STREAM_CODEC.map(Kind::new, Kind::stack);

        private final ItemStack stack;
        private final int hash;

        private Kind(ItemStack key) {
            // Count 1 keeps the stack's size out of equality and the hash.
            this.stack = key.copyWithCount(1);
            // The hash is cached, so the key stack must never change after this.
            this.hash = ItemStack.hashItemAndComponents(this.stack);
        }

        public static Kind of(ItemStack piece) {
            ItemStack key = piece.copyWithCount(1);
            // The seed doesn't distinguish kinds.
            key.remove(ModComponents.BOOSTER_SEED.get());
            // Keep the number of packs in a box, but not their values.
            List<Long> packs = key.get(ModComponents.BOX_PACKS.get());
            if (packs != null) {
                // Boxes with different numbers of packs stay different kinds. Example: pack values
                // [12, 7, 3] become [0, 0, 0].
                key.set(ModComponents.BOX_PACKS.get(), Collections.nCopies(packs.size(), 0L));
            }
            return new Kind(key);
        }

        /** The single-item key form; do not mutate. */
        public ItemStack stack() {
            return stack;
        }

        /** Which column this kind files under. */
        public @Nullable Type type() {
            return typeOf(stack);
        }

        @Override
        public boolean equals(Object o) {
            // Comparing the cached hashes first skips the component comparison for most unequal
            // keys.
            return o instanceof Kind k && hash == k.hash && ItemStack.isSameItemSameComponents(stack, k.stack);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public String toString() {
            return "Kind[" + stack + ' ' + stack.getComponentsPatch() + ']';
        }
    }

    public record Entry(Kind kind, int count) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                Kind.STREAM_CODEC, Entry::kind,
                ByteBufCodecs.VAR_INT, Entry::count,
                Entry::new);
    }

    /**
     * Where a set sits in {@link CardSets}' order. A missing or unknown set sorts after all of them.
     */
    static int setIndex(@Nullable String setId) {
        int i = setId == null ? -1 : CardSets.index(setId);
        // Null gives -1 and any negative index maps to MAX_VALUE, so unknown sets sort last.
        return i < 0 ? Integer.MAX_VALUE : i;
    }
}
