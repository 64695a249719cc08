package com.obnerel.tcgpacks.cardbox;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.ToLongFunction;

/**
 * Filtering, sorting and summarising a card box.
 *
 * <p>Everything here is pure: a query plus the entries is a view.
 */
public final class CardBoxView {
    private CardBoxView() {
    }

    /** How to order the view. */
    public enum Sort {
        SET("set"), NAME("name"), VALUE("value"), COUNT("count"), RARITY("rarity");

        public final String key;

        Sort(String key) {
            this.key = key;
        }
    }

    /**
     * What the view should show.
     *
     * @param search name words and {@code number/total} terms, ANDed
     * @param set    one set, or {@code null} for all of them
     * @param rarity one rarity, or {@code null}
     * @param variant entries whose variant is exactly this one, or {@code null}
     * @param foilOnly only cards that are physically foil – shiny or a foil rarity
     */
    public record Query(
            String search,
            String set,
            Rarity rarity,
            Variant variant,
            boolean foilOnly,
            Sort sort,
            boolean descending
    ) {
        public static final Query ALL = new Query("", null, null, null, false, Sort.SET, false);
    }

    /** Aggregate figures for what the view is looking at. */
    public record Summary(long cards, int distinct, long value) {
    }

    /**
     * Prices by card reference; {@code -1} for a card that does not resolve.
     */
    public static ToLongFunction<CardRef> prices(LocalDate today) {
        return ref -> {
            CardData card = ref.resolve();
            // Unresolved cards price at -1. Sorting and the summary treat that as no value.
            return card == null ? -1L : Market.cardPrice(today, card, ref.variantOrUnlimited());
        };
    }

    /**
     * Whether a card is physically foil: shiny, or a rarity that foils whatever variant was rolled.
     */
    public static boolean foil(CardRef ref) {
        CardData card = ref.resolve();
        // An unresolved card can still count as foil through a shiny variant.
        return ref.variantOrUnlimited().shiny() || card != null && card.rarity().foil();
    }

    /** The entries {@code entries} holds under {@code query}, in sort order. */
    public static List<CardBoxContents.Entry> apply(
            Collection<CardBoxContents.Entry> entries, Query query, ToLongFunction<CardRef> price
    ) {
        List<String> words = words(query.search());
        List<CardBoxContents.Entry> out = new ArrayList<>();
        for (CardBoxContents.Entry entry : entries) {
            // Entries with a zero or negative count never show.
            if (entry.count() <= 0 || !passes(entry.card(), query, words)) {
                continue;
            }
            out.add(entry);
        }
        out.sort(comparator(query.sort(), price, query.descending()));
        return out;
    }

    /**
     * Whether {@code ref} passes the textual and faceted parts of {@code query} (sort aside).
     */
    static boolean passes(CardRef ref, Query query, List<String> words) {
        CardData card = ref.resolve();
        // The set filter compares the reference's own set id, so unresolved cards can still pass
        // it.
        if (query.set() != null && !query.set().equals(ref.set())) {
            return false;
        }
        // An unresolved card never passes a rarity filter.
        if (query.rarity() != null && (card == null || card.rarity() != query.rarity())) {
            return false;
        }
        if (query.variant() != null && ref.variantOrUnlimited() != query.variant()) {
            return false;
        }
        if (query.foilOnly() && !foil(ref)) {
            return false;
        }
        for (String word : words) {
            if (!matches(ref, card, word)) {
                return false;
            }
        }
        return true;
    }

    private static List<String> words(String search) {
        List<String> out = new ArrayList<>();
        if (search != null) {
            for (String word : search.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!word.isEmpty()) {
                    out.add(word);
                }
            }
        }
        return out;
    }

    private static boolean matches(CardRef ref, CardData card, String word) {
        // A leading '#' only matters for a pure number: "#7" and "7" search alike.
        String needle = word.startsWith("#") ? word.substring(1) : word;

        // At most five digits reach the parse, so "123456" matches no card at all.
        if (!needle.isEmpty() && needle.chars().allMatch(Character::isDigit)) {
            // A number means the number. Length-check before parsing so a long run of digits
            // cannot overflow the parse.
            return needle.length() < 6 && ref.number() == Integer.parseInt(needle);
        }
        // "12/165" matches card 12 in a set of 165 cards. The number is unpadded, so "012/165"
        // matches nothing. Unresolved cards fall through to the text match.
        if (card != null && word.matches("\\d+/\\d+")) {
            return word.equals(ref.number() + "/" + card.set().cards().size());
        }
        // Parenthesised so an unresolved card is still searchable by its set id.
        String haystack = (card == null ? "" : card.displayName().getString()
                + " " + card.set().displayName().getString()) + " " + ref.set();
        // Plain substring match: "char" finds any name or set containing it.
        return haystack.toLowerCase(Locale.ROOT).contains(word);
    }

    /**
     * The order a sort implies. Deterministic to the tie-breaker, so the view does not shuffle.
     *
     * <p>Descending flips the primary key only; ties are always broken in ascending box order.
     */
    public static Comparator<CardBoxContents.Entry> comparator(
            Sort sort, ToLongFunction<CardRef> price, boolean descending
    ) {
        var bySet = Comparator.<CardBoxContents.Entry, CardRef>comparing(
                CardBoxContents.Entry::card, CardBoxContents.ORDER);

        Comparator<CardBoxContents.Entry> primary = switch (sort) {
            case SET -> bySet;
            case NAME -> Comparator.comparing(e -> name(e.card()));
            // Unpriced cards (-1) are clamped to zero and sort alongside free ones.
            case VALUE -> Comparator.comparingLong(e -> Math.max(0L, price.applyAsLong(e.card())));
            case COUNT -> Comparator.comparingInt(CardBoxContents.Entry::count);
            // Rank orders first, and the ordinal separates rarities of equal rank. Unresolved
            // cards rank -1 and come first when ascending.
            case RARITY -> Comparator.comparingInt((CardBoxContents.Entry e) -> rarityRank(e.card()))
                    .thenComparingInt(e -> rarityOrdinal(e.card()));
        };
        if (descending) {
            // Reversed before the tie-breaker is attached. Reversing the finished comparator would
            // flip ties too.
            primary = primary.reversed();
        }
        // A set sort already is box order and needs no tie-breaker; anything else breaks ties
        // by ascending box order in both directions.
        return sort == Sort.SET ? primary : primary.thenComparing(bySet);
    }

    private static String name(CardRef ref) {
        CardData card = ref.resolve();
        // Unresolved cards sort by an empty name, ahead of every named card when ascending.
        return card == null ? "" : card.displayName().getString().toLowerCase(Locale.ROOT);
    }

    private static int rarityRank(CardRef ref) {
        CardData card = ref.resolve();
        return card == null ? -1 : card.rarity().rank();
    }

    private static int rarityOrdinal(CardRef ref) {
        CardData card = ref.resolve();
        return card == null ? -1 : card.rarity().ordinal();
    }

    /** What {@code entries} is worth and holds, for the summary line. */
    public static Summary summary(Collection<CardBoxContents.Entry> entries, ToLongFunction<CardRef> price) {
        long cards = 0;
        long value = 0;
        int distinct = 0;
        for (CardBoxContents.Entry entry : entries) {
            if (entry.count() <= 0) {
                continue;
            }
            cards += entry.count();
            // Counts entries with a positive count, not resolved cards.
            distinct++;
            // Only positive prices add value: four copies at 250 add 1000, while unpriced or
            // zero-priced entries add nothing.
            long unit = price.applyAsLong(entry.card());
            if (unit > 0) {
                value += unit * entry.count();
            }
        }
        return new Summary(cards, distinct, value);
    }

    /** Every set the box holds, in box order – for the set-filter cycle. */
    public static List<String> sets(Collection<CardBoxContents.Entry> entries) {
        Set<String> out = new LinkedHashSet<>();
        // Sorting first lets the LinkedHashSet keep each set at its first box-order position,
        // dropping repeats.
        entries.stream().map(CardBoxContents.Entry::card).sorted(CardBoxContents.ORDER)
                .forEach(ref -> out.add(ref.set()));
        return new ArrayList<>(out);
    }

    /** Every rarity the box holds, in rank order – for the rarity-filter cycle. */
    public static List<Rarity> rarities(Collection<CardBoxContents.Entry> entries) {
        var found = EnumSet.noneOf(Rarity.class);
        for (CardBoxContents.Entry entry : entries) {
            CardData card = entry.card().resolve();
            // Unresolved cards contribute no rarity.
            if (card != null) {
                found.add(card.rarity());
            }
        }
        List<Rarity> out = new ArrayList<>(found);
        out.sort(Comparator.comparingInt(Rarity::rank).thenComparingInt(Rarity::ordinal));
        return out;
    }

    /** Every variant the box holds – for the variant-filter cycle. */
    public static List<Variant> variants(Collection<CardBoxContents.Entry> entries) {
        var found = EnumSet.noneOf(Variant.class);
        for (CardBoxContents.Entry entry : entries) {
            found.add(entry.card().variantOrUnlimited());
        }
        List<Variant> out = new ArrayList<>(found);
        // Release order, not declaration order.
        out.sort(Variant.RELEASE_ORDER);
        return out;
    }
}
