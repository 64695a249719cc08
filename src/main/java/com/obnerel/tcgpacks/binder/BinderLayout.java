package com.obnerel.tcgpacks.binder;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each binder shape's slot order — pure {@code (mode, set)}, derived and cached rather
 * than stored, since the order is deterministic.
 */
public final class BinderLayout {

    /**
     * One slot. {@code variant} null means the slot takes any variant of that card — the
     * master shape's rule.
     *
     * {@code promo} marks the grandmaster tail of promo prints that follows the set's
     * numbered cards.
     */
    public record Place(CardData card, Variant variant, boolean promo) {

        /** A regular card slot — the common case. */
        public Place(CardData card, Variant variant) {
            this(card, variant, false);
        }

        /**
         * Whether this card fits the slot: same set and number, a variant the card has,
         * and the slot's variant if it has one.
         */
        public boolean accepts(CardRef ref) {
            // A ref's variant is read through variantOrUnlimited both for the card's own variants
            // and for the slot's, so the two checks agree.
            return ref != null
                    && ref.set().equals(card.set().id())
                    && ref.number() == card.number()
                    && card.has(ref.variantOrUnlimited())
                    && (variant == null || variant == ref.variantOrUnlimited());
        }
    }

    private static final Map<String, List<Place>> CACHE =
            new ConcurrentHashMap<>();

    private BinderLayout() {
    }

    /** Slot order for an ordered mode, or empty for a custom binder. Cached. */
    public static List<Place> of(BinderMode mode, String setId) {
        if (mode == null || !mode.ordered()) {
            return List.of();
        }
        // The key is the mode id and set id, e.g. "grandmaster:" followed by the set id. Entries
        // are never removed, so a layout keeps the set's cards as they were at its first request.
        // An unknown set caches its empty layout too.
        return CACHE.computeIfAbsent(mode.id() + ":" + setId,
                k -> build(mode, CardSets.get(setId)));
    }

    private static List<Place> build(BinderMode mode, CardSet set) {
        if (set == null) {
            return List.of();
        }
        List<CardData> cards = new ArrayList<>(set.cards());
        // Slot order follows card numbers whatever order set.cards() returns. The sort is stable,
        // so equal numbers keep their given order.
        cards.sort(Comparator.comparingInt(CardData::number));
        List<Place> out = new ArrayList<>();
        for (CardData card : cards) {
            // Master gets one slot per card with a null variant, which accepts any variant.
            // Grandmaster gets one slot per variant, in the card's variant order.
            if (mode == BinderMode.MASTER) {
                out.add(new Place(card, null));
            } else {
                for (Variant v : card.variants()) {
                    out.add(new Place(card, v));
                }
            }
        }
        // Promo slots come only after every numbered slot, which is what lets setSize count
        // everything before them.
        if (mode == BinderMode.GRANDMASTER) {
            // The promo pages.
            for (CardData promo : CardSets.promosOf(set.id())) {
                for (Variant v : promo.variants()) {
                    out.add(new Place(promo, v, true));
                }
            }
        }
        // The list is immutable because the cached instance is shared by every caller.
        return List.copyOf(out);
    }

    /** Number of slots in the layout, promos included. */
    public static int size(BinderMode mode, String setId) {
        return of(mode, setId).size();
    }

    /** Numbered cards only, without the promo tail. */
    public static int setSize(BinderMode mode, String setId) {
        int n = 0;
        for (Place p : of(mode, setId)) {
            if (!p.promo()) {
                n++;
            }
        }
        return n;
    }

    /** 9 sleeves on every page, at least one page. */
    public static int pagesFor(int sleeves) {
        // Ceiling division with a floor of one page: 0 and 9 give 1, 10 gives 2, 112 gives 13.
        return Math.max(1, (sleeves + 8) / 9);
    }

    /**
     * The sleeve a reference would occupy, or -1 for a card the layout has no slot for.
     */
    public static int slotOf(List<Place> layout, CardRef ref) {
        // The first accepting slot wins, so the lowest matching index is returned.
        for (int i = 0; i < layout.size(); i++) {
            if (layout.get(i).accepts(ref)) {
                return i;
            }
        }
        return -1;
    }
}
