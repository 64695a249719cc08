package com.obnerel.tcgpacks.cabinet;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;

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

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/// The cabinet's display model: pure functions over the contents that filter,
/// sort, price and summarise its entries.
public final class StorageCabinetView {
    public static final String ERA_CLASSIC = "era:classic";
    public static final String ERA_MODERN = "era:modern";
    public static final String ERA_SPORT = "era:sport";
    public static final String ERA_DUEL = "era:duel";
    public static final String ERA_ARCANE = "era:arcane";

    private StorageCabinetView() {}

    /// How the rows are ordered.
    public enum Sort {
        SET("set"),
        NAME("name"),
        VALUE("value"),
        COUNT("count");

        public final String key;

        Sort(String key) {
            this.key = key;
        }
    }

    /// The view state: a free-text search, the kind / set / variant
    /// filters (`null` = no filter), the sort and whether it is reversed.
    public record Query(String search, @Nullable StorageCabinetContents.Type type, @Nullable String set,
            @Nullable Variant variant, Sort sort, boolean descending) {

        /// No filtering, sorted by set.
        public static final Query ALL = new Query("", null, null, null, Sort.SET, false);
    }

    /// Totals over shown entries: the pieces, the distinct lines, and their
    /// combined value.
    public record Summary(long pieces, int distinct, long value) {}

    /// The set the stack belongs to, whatever its kind: packs and boxes carry
    /// one in their data, slabs resolve it through the card, sealed products
    /// through the product. `null` when none is known.
    @Nullable
    public static CardSet set(StorageCabinetContents.Kind kind) {
        ItemStack s = kind.stack();
        // Packs and boxes are matched before any slab lookup.
        if (s.getItem() instanceof BoosterPackItem) return BoosterPackItem.setOf(s);
        if (s.getItem() instanceof BoosterBoxItem) return BoosterBoxItem.setOf(s);
        Slab slab = CardValue.slab(s);
        if (slab != null) {
            CardData card = slab.card().resolve();
            return card == null ? null : card.set();
        }
        SealedProduct p = SealedProductItem.productOf(s);
        return p == null ? null : p.set();
    }

    /// The printing the line represents: a slab's card printing, the pack or
    /// box printing otherwise. Sealed products take [Variant#UNLIMITED].
    public static Variant variant(StorageCabinetContents.Kind kind) {
        ItemStack s = kind.stack();
        Slab slab = CardValue.slab(s);
        if (slab != null) return slab.card().variantOrUnlimited();
        if (s.getItem() instanceof SealedProductItem) return Variant.UNLIMITED;
        // Boxes and any other remaining stack read their printing through the pack helper.
        return BoosterPackItem.variantOf(s);
    }

    /// The booster packs still unopened in a display box, or `-1` for anything
    /// that is not one.
    public static int packsLeft(StorageCabinetContents.Kind kind) {
        // Only display boxes carry the pack list. An emptied box gives 0, not -1.
        List<Long> packs = kind.stack().get(ModComponents.BOX_PACKS.get());
        return packs == null ? -1 : packs.size();
    }

    /// Whether a set counts as Modern.
    public static boolean modern(@Nullable CardSet set) {
        // Both eras require a critters set, so sets without it are neither Classic nor Modern.
        return set != null && set.modern() && set.critters();
    }

    /// Whether a set counts as Classic.
    public static boolean classic(@Nullable CardSet set) {
        return set != null && !set.modern() && set.critters();
    }

    /// A price function for the given day; `-1` means unpriced.
    public static ToLongFunction<StorageCabinetContents.Kind> prices(LocalDate today) {
        // The function keeps the given day, so one instance prices every line against the same
        // date.
        return kind -> price(today, kind);
    }

    /// The price of one line, dispatched on the kind of thing it is. `-1`
    /// always means "no price". A display with pack data is priced by its
    /// unopened packs rather than the box price.
    public static long price(LocalDate today, StorageCabinetContents.Kind kind) {
        ItemStack s = kind.stack();
        StorageCabinetContents.Type type = kind.type();
        // A kind with no type has no pricing rule, so it is unpriced.
        if (type == null) return -1;
        return switch (type) {
            case BOOSTER -> {
                CardSet set = BoosterPackItem.setOf(s);
                yield set == null ? -1 : Market.boosterPrice(today, set, BoosterPackItem.variantOf(s));
            }
            case DISPLAY -> {
                CardSet set = BoosterBoxItem.setOf(s);
                if (set == null) yield -1;
                Variant v = BoosterPackItem.variantOf(s);
                int left = packsLeft(kind);
                // Without pack data, use the listed box price.
                if (left < 0) yield Market.boxPrice(today, set, v);
                long one = Market.boosterPrice(today, set, v);
                // A negative booster price keeps the box unpriced. Otherwise value scales with
                // what is left: 7 packs at 400 give 2800, and an emptied box gives 0, not -1.
                yield one < 0 ? -1 : one * left;
            }
            case SLAB -> CardValue.of(today, s);
            // Every remaining type is priced as a sealed product, and is unpriced when the stack
            // carries no product.
            default -> {
                SealedProduct p = SealedProductItem.productOf(s);
                yield p == null ? -1 : Market.productPrice(today, p);
            }
        };
    }

    /// The rows to show: positive entries the query accepts, ordered as asked.
    public static List<StorageCabinetContents.Entry> apply(Collection<StorageCabinetContents.Entry> entries,
                                                           Query query,
                                                           ToLongFunction<StorageCabinetContents.Kind> price) {
        List<String> words = words(query.search());
        List<StorageCabinetContents.Entry> out = new ArrayList<>();
        for (StorageCabinetContents.Entry e : entries) {
            // Lines with a zero or negative count never show, whatever the query.
            if (e.count() <= 0) continue;
            if (!passes(e.kind(), query, words)) continue;
            out.add(e);
        }
        // Sorting a fresh list leaves the caller's collection untouched.
        out.sort(comparator(query.sort(), price, query.descending()));
        return out;
    }

    static boolean passes(StorageCabinetContents.Kind kind, Query query, List<String> words) {
        if (query.type() != null && kind.type() != query.type()) return false;
        CardSet set = set(kind);
        if (query.set() != null) {
            // Era keys select a family of sets. Any other value must equal a set id exactly, and
            // kinds with no set fail every set filter.
            boolean ok = switch (query.set()) {
                case ERA_CLASSIC -> classic(set);
                case ERA_MODERN -> modern(set);
                case ERA_SPORT -> set != null && set.sport();
                case ERA_DUEL -> set != null && set.duel();
                case ERA_ARCANE -> set != null && set.arcane();
                default -> set != null && query.set().equals(set.id());
            };
            if (!ok) return false;
        }
        if (query.variant() != null && variant(kind) != query.variant()) return false;
        if (!words.isEmpty()) {
            String hay = haystack(kind, set);
            // Every word must appear somewhere in the haystack as a substring, so "base holo"
            // needs both.
            for (String word : words) if (!hay.contains(word)) return false;
        }
        return true;
    }

    /// What the search words are matched against: the hover name, the set's
    /// display name and id, the sealed product's id, kind and display name,
    /// and a slab's grade name, all lowercased.
    private static String haystack(StorageCabinetContents.Kind kind, @Nullable CardSet set) {
        StringBuilder b = new StringBuilder(name(kind));
        if (set != null) b.append(' ').append(set.displayName().getString()).append(' ').append(set.id());
        SealedProduct p = SealedProductItem.productOf(kind.stack());
        if (p != null) b.append(' ').append(p.id()).append(' ').append(p.kind())
                .append(' ').append(p.displayName().getString());
        // Graded cards are findable by "slab" and by their grade name.
        Slab slab = CardValue.slab(kind.stack());
        if (slab != null) b.append(" slab ").append(GradedCardItem.gradeName(slab).getString());
        // Locale.ROOT makes lowercasing the same under every system locale, matching how words()
        // lowercases the search.
        return b.toString().toLowerCase(Locale.ROOT);
    }

    private static List<String> words(String search) {
        List<String> out = new ArrayList<>();
        if (search == null) return out;
        // Trimming first stops a leading space from giving an empty first token. A blank search
        // still yields one empty string, which the check drops.
        for (String w : search.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty()) out.add(w);
        }
        return out;
    }

    /// The hover name, lowercased.
    public static String name(StorageCabinetContents.Kind kind) {
        return kind.stack().getHoverName().getString().toLowerCase(Locale.ROOT);
    }

    /// The grouped ordering: set index first, then type, then product, then
    /// printing, then pack count, then name.
    public static final Comparator<StorageCabinetContents.Kind> SET_ORDER =
            Comparator.<StorageCabinetContents.Kind>comparingInt(
                            k -> StorageCabinetContents.setIndex(set(k) == null ? null : set(k).id()))
                    .thenComparingInt(k -> {
                        StorageCabinetContents.Type t = k.type();
                        // Kinds with no type sort after every typed kind.
                        return t == null ? Integer.MAX_VALUE : t.ordinal();
                    })
                    .thenComparingInt(k -> {
                        SealedProduct p = SealedProductItem.productOf(k.stack());
                        // Non-products (-1) sort ahead of sealed products.
                        return p == null ? -1 : CardSets.productIndex(p.id());
                    })
                    .thenComparing(StorageCabinetView::variant, Variant.RELEASE_ORDER)
                    // Non-boxes (-1) sort ahead of boxes; boxes go fullest first.
                    .thenComparingInt(k -> -packsLeft(k) - (packsLeft(k) < 0 ? 1000 : 0))
                    .thenComparing(StorageCabinetView::name);

    /// The sort order, ties broken by the grouped order.
    public static Comparator<StorageCabinetContents.Entry> comparator(Sort sort,
                                                                     ToLongFunction<StorageCabinetContents.Kind> price,
                                                                     boolean descending) {
        Comparator<StorageCabinetContents.Entry> bySet = Comparator.comparing(StorageCabinetContents.Entry::kind, SET_ORDER);
        Comparator<StorageCabinetContents.Entry> main = switch (sort) {
            case SET -> bySet;
            case NAME -> Comparator.comparing(e -> name(e.kind()));
            // Unpriced sorts as zero.
            case VALUE -> Comparator.comparingLong(e -> Math.max(0L, price.applyAsLong(e.kind())));
            case COUNT -> Comparator.comparingInt(StorageCabinetContents.Entry::count);
        };
        // Reversing before the tie-break is appended keeps ties in ascending grouped order.
        if (descending) main = main.reversed();
        // SET needs no tie-break, and a descending SET reverses the whole grouped order.
        return sort == Sort.SET ? main : main.thenComparing(bySet);
    }

    /// Totals over shown entries. Unpriced rows count toward the piece and
    /// distinct tallies; only their value is left out.
    public static Summary summary(Collection<StorageCabinetContents.Entry> entries,
                                  ToLongFunction<StorageCabinetContents.Kind> price) {
        long pieces = 0;
        long value = 0;
        int distinct = 0;
        for (StorageCabinetContents.Entry e : entries) {
            // The same rule as apply, so the totals cover exactly the lines that can show.
            if (e.count() <= 0) continue;
            pieces += e.count();
            distinct++;
            long p = price.applyAsLong(e.kind());
            // Rows priced 0 or -1 add nothing. The count is widened so the product is taken in
            // long.
            if (p > 0) value += p * (long) e.count();
        }

        return new Summary(pieces, distinct, value);
    }

    /// Which kinds the entries hold, in type order.
    public static List<StorageCabinetContents.Type> types(Collection<StorageCabinetContents.Entry> entries) {
        // EnumSet iterates in ordinal order, which gives type order without sorting.
        EnumSet<StorageCabinetContents.Type> found = EnumSet.noneOf(StorageCabinetContents.Type.class);
        for (StorageCabinetContents.Entry e : entries) {
            StorageCabinetContents.Type t = e.kind().type();
            if (t != null) found.add(t);
        }

        return new ArrayList<>(found);
    }

    /// Which sets the entries touch: the era options first, but only when at
    /// least two eras are present, then the specific set ids in set-index order.
    public static List<String> sets(Collection<StorageCabinetContents.Entry> entries) {
        Set<String> ids = new LinkedHashSet<>();
        boolean classic = false;
        boolean modern = false;
        boolean sport = false;
        boolean duel = false;
        boolean arcane = false;
        List<CardSet> found = new ArrayList<>();
        for (StorageCabinetContents.Entry e : entries) {
            CardSet set = set(e.kind());
            // Each distinct set, by equals, is counted once however many lines share it.
            if (set != null && !found.contains(set)) {
                found.add(set);
                classic |= classic(set);
                modern |= modern(set);
                sport |= set.sport();
                duel |= set.duel();
                arcane |= set.arcane();
            }
        }
        found.sort(Comparator.comparingInt(s -> StorageCabinetContents.setIndex(s.id())));
        List<String> out = new ArrayList<>();
        // One era alone would cover exactly the sets listed after it, so era options appear only
        // when two or more are present. Flags are counted separately, so one set can raise
        // several.
        if ((classic ? 1 : 0) + (modern ? 1 : 0) + (sport ? 1 : 0) + (duel ? 1 : 0) + (arcane ? 1 : 0) >= 2) {
            if (classic) out.add(ERA_CLASSIC);
            if (modern) out.add(ERA_MODERN);
            if (sport) out.add(ERA_SPORT);
            if (duel) out.add(ERA_DUEL);
            if (arcane) out.add(ERA_ARCANE);
        }
        // The LinkedHashSet keeps set-index order while dropping repeated ids.
        for (CardSet s : found) ids.add(s.id());
        out.addAll(ids);
        return out;
    }

    /// Which printings the entries touch, in release order.
    public static List<Variant> variants(Collection<StorageCabinetContents.Entry> entries) {
        EnumSet<Variant> found = EnumSet.noneOf(Variant.class);
        // Sealed products contribute UNLIMITED. EnumSet order is ordinal, hence the explicit
        // release-order sort.
        for (StorageCabinetContents.Entry e : entries) found.add(variant(e.kind()));
        List<Variant> out = new ArrayList<>(found);
        out.sort(Variant.RELEASE_ORDER);
        return out;
    }
}
