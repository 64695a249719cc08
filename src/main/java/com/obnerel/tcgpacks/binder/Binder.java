package com.obnerel.tcgpacks.binder;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Operations on {@link BinderData}: resolving the layout, allowance math, placement rules, and
 * single-slot insert/remove, so placement legality is computed in one place.
 */
public final class Binder {

    private Binder() {}

    // ---------------- storage on the stack ----------------

    public static BinderData data(ItemStack binder) {
        // Any non-binder stack yields null here, so every caller must null-check before using the
        // result.
        return binder.getItem() instanceof BinderItem ? binder.get(ModComponents.BINDER.get()) : null;
    }

    static void store(ItemStack binder, BinderData data) {
        // A null record removes the component entirely rather than storing an empty one.
        if (data == null) binder.remove(ModComponents.BINDER.get());
        else binder.set(ModComponents.BINDER.get(), data);
    }

    // ---------------- allowance ----------------

    /** The set's card layout for the binder's mode. */
    public static List<BinderLayout.Place> layout(BinderData data) {
        return BinderLayout.of(data.modeEnum(), data.set());
    }

    /** Pages the binder renders: the larger of the declared size and what its contents need. */
    public static int pages(BinderData data) {
        // Ordered modes grow past the declared page count when the set's layout needs more pages,
        // so every layout slot has a sleeve.
        if (data.modeEnum().ordered())
            return Math.max(data.pages(), BinderLayout.pagesFor(layout(data).size()));
        return data.pages();
    }

    /** Total card slots a binder exposes. {@code capacity == 0} means the whole page grid. */
    public static int sleeves(BinderData data) {
        // Nine sleeves per page. For example, 3 pages with capacity 20 gives min(27, 20) = 20
        // sleeves; capacity 0 gives 27.
        int all = pages(data) * 9;
        return data.capacity() > 0 ? Math.min(all, data.capacity()) : all;
    }

    /** Total card slots on offer (layout size for ordered modes; the allowance otherwise). */
    public static int total(BinderData data) {
        return data.modeEnum().ordered() ? layout(data).size() : sleeves(data);
    }

    public static int filled(BinderData data) {
        return data.cards().size();
    }

    /** An ordered binder with every layout slot filled. Unordered binders are never "complete". */
    public static boolean complete(BinderData data) {
        // The total > 0 check keeps an ordered binder with an empty layout from counting as
        // complete when it holds nothing.
        return data.modeEnum().ordered() && total(data) > 0 && filled(data) >= total(data);
    }

    /** Sum of the live market value of everything slotted. */
    public static long value(Level level, BinderData data) {
        long sum = 0L;
        for (BinderData.Entry e : data.cards()) {
            CardData card = e.card().resolve();
            // Cards that no longer resolve add nothing; non-positive prices are also skipped, so
            // unpriced cards never lower the sum.
            if (card == null) continue;
            long p = Market.cardPrice(level, card, e.card().variantOrUnlimited());
            if (p > 0) sum += p;
        }
        return sum;
    }

    // ---------------- placement ----------------

    /** Whether {@code ref} may be slotted at {@code slot} of this binder (mode, set & range rules). */
    public static boolean accepts(BinderData data, int slot, CardRef ref) {
        // Range is checked against sleeves in every mode, so a layout slot beyond a capped
        // capacity is never fillable.
        if (ref == null || slot < 0 || slot >= sleeves(data)) return false;
        CardData card = ref.resolve();
        if (card == null || !card.has(ref.variantOrUnlimited())) return false;
        // This check comes after the variant check, so even unordered binders reject a print the
        // card doesn't have.
        if (!data.modeEnum().ordered()) return true; // unordered: any card anywhere in range
        List<BinderLayout.Place> layout = layout(data);
        return slot < layout.size() && layout.get(slot).accepts(ref);
    }

    /** A free, accepting slot for {@code ref}, or {@code -1} if none (full / wrong cards only). */
    public static int freeSlotFor(BinderData data, CardRef ref) {
        if (data.modeEnum().ordered()) {
            int slot = BinderLayout.slotOf(layout(data), ref);
            // An ordered layout has exactly one home for a ref; if it is taken, there is no
            // fallback slot.
            return slot >= 0 && data.at(slot) == null && accepts(data, slot, ref) ? slot : -1;
        }
        // Slot 0 stands in for "any slot" because unordered placement only depends on the card
        // itself. It also fails when the binder has zero sleeves.
        if (!accepts(data, 0, ref)) return -1;
        Map<Integer, CardRef> filled = data.bySlot();
        // Fills the lowest free index first.
        for (int i = 0; i < sleeves(data); i++) if (!filled.containsKey(i)) return i;
        return -1;
    }

    /**
     * The {@link CardRef} on a plain card stack, or null when the stack carries anything beyond
     * what {@link #cardStack} would build for that ref. A binder's sleeves accept plain cards only.
     */
    public static CardRef plainCard(ItemStack stack) {
        CardRef ref = CardItem.refOf(stack);
        if (ref == null || stack.isEmpty()) return null;
        // Compared against a freshly built stack, so any extra component (such as a custom name)
        // rejects the card. Stack count is not compared.
        return ItemStack.isSameItemSameComponents(stack, cardStack(ref)) ? ref : null;
    }

    /** Build a plain card stack for {@code ref}. */
    public static ItemStack cardStack(CardRef ref) {
        ItemStack stack = new ItemStack(ModItems.CARD.get());
        stack.set(ModComponents.CARD.get(), ref);
        return stack;
    }

    /**
     * Slot {@code held} into {@code slot}, consuming one from it. Returns false (unchanged) when
     * the move isn't legal.
     */
    public static boolean place(ItemStack binder, int slot, ItemStack held) {
        BinderData data = data(binder);
        CardRef ref = plainCard(held);
        // An occupied slot is rejected rather than swapped. On any failure, neither the binder nor
        // the held stack changes.
        if (data == null || ref == null || data.at(slot) != null || !accepts(data, slot, ref))
            return false;
        store(binder, data.with(slot, ref));
        held.shrink(1);
        return true;
    }

    /** Lift the card out of {@code slot} as a loose item, or {@link ItemStack#EMPTY}. */
    public static ItemStack take(ItemStack binder, int slot) {
        BinderData data = data(binder);
        CardRef ref = data == null ? null : data.at(slot);
        if (ref == null) return ItemStack.EMPTY;
        store(binder, data.with(slot, null));
        return cardStack(ref);
    }

    // ---------------- bulk helpers ----------------

    /**
     * File every plain card in {@code inventory} (except the binder itself) into its own ordered
     * slot. Returns how many were placed. No-op for unordered binders — they file manually.
     */
    public static int sort(ItemStack binder, Inventory inventory) {
        BinderData data = data(binder);
        if (data == null || !data.modeEnum().ordered()) return 0;
        int moved = 0;
        for (ItemStack stack : inventory.items) {
            // Identity check, so the binder stack itself is never scanned as a card source.
            if (stack == binder) continue;
            // Places one copy per pass. The loop stops at the first copy without a free slot,
            // which leaves remaining duplicates in the inventory.
            while (!stack.isEmpty()) {
                CardRef ref = plainCard(stack);
                // Re-reads the binder each pass because place stores a new record, so the slot
                // just filled shows as taken.
                int slot = ref == null ? -1 : freeSlotFor(data(binder), ref);
                if (slot < 0 || !place(binder, slot, stack)) break;
                moved++;
            }
        }
        return moved;
    }

    /**
     * Pull cards out of {@code box} into the empty slots they'd fit. Ordered binders fill their own
     * layout (preferring unlimited prints); unordered binders take nothing. Cards that don't fit
     * stay in the box.
     */
    public static int fillFrom(ItemStack binder, CardBoxBlockEntity box, Level level) {
        BinderData data = data(binder);
        if (data == null || !data.modeEnum().ordered() || box.isEmpty()) return 0;
        List<BinderLayout.Place> layout = layout(data);
        // A single snapshot is enough because each slot is visited at most once.
        Map<Integer, CardRef> filled = data.bySlot();
        int moved = 0;
        for (int slot = 0; slot < layout.size(); slot++) {
            if (filled.containsKey(slot)) continue;
            BinderLayout.Place place = layout.get(slot);
            // A layout place that pins a variant only ever takes that print; otherwise prints are
            // tried in master-set preference order.
            List<Variant> prints = place.variant() != null
                    ? List.of(place.variant()) : masterPreference(level, place.card());
            pick: for (Variant v : prints) {
                CardRef ref = CardRef.of(place.card(), v);
                if (box.count(ref) <= 0 || !accepts(data, slot, ref)) continue;
                // A short removal falls through to the next print instead of placing a card the
                // box didn't give up.
                if (box.remove(ref, 1) != 1) continue;
                ItemStack one = cardStack(ref);
                if (place(binder, slot, one)) {
                    // Later accepts checks must see the record just stored.
                    data = data(binder); // refresh after slotting
                    moved++;
                    break pick;
                }
                // Returns the removed copy so a failed placement loses no card.
                box.insert(one); // couldn't file it after all — put it back
                break pick;
            }
        }
        return moved;
    }

    /** Unlimited first (when the card has one), then cheapest — the assembly order of a master set. */
    static List<Variant> masterPreference(Level level, CardData card) {
        // Sorted on a copy so the card's own variant list is left untouched.
        List<Variant> out = new ArrayList<>(card.variants());
        out.sort(Comparator
                .<Variant>comparingInt(v -> v == Variant.UNLIMITED ? 0 : 1)
                .thenComparingLong(v -> {
                    long p = Market.cardPrice(level, card, v);
                    // Unpriced prints sort last among non-unlimited prints, behind every priced
                    // one.
                    return p > 0 ? p : Long.MAX_VALUE;
                }));
        return out;
    }
}
