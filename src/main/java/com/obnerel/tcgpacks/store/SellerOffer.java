package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.binder.BinderItem;
import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.binder.BinderSetup;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlock;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxContents;
import com.obnerel.tcgpacks.grading.AnalyzerBlockEntity;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.GradePrices;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.grading.Misprint;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * What sellers bring to the store: a {@link #lot} rolled from a {@link Type}, trimmed to what
 * the shop can pay, and how the shop values stacks in {@link #worth}.
 */
public final class SellerOffer {
    private SellerOffer() {}

    /** Chance that a loose card is drawn from the holos. */
    public static double holoChance() { return Config.SELLER_HOLO_CHANCE.get(); }
    /** Chance, after the holo chance, that a loose card is drawn from the rares. */
    public static double rareChance() { return Config.SELLER_RARE_CHANCE.get(); }
    /** Chance that small sealed goods come as a booster box. */
    public static double boxChance() { return Config.SELLER_BOX_CHANCE.get(); }

    /** Default share of lots drawn from sets no longer sold in shops. */
    public static final double DEFAULT_COLLECTOR_SHARE = 0.05;

    /** More distinct loose cards or sealed items than this get packed into a box or cabinet. */
    public static int looseMax() { return Config.SELLER_LOOSE_MAX.get(); }

    /** The most sealed items a sealed pile holds. */
    public static int sealedMax() { return Config.SELLER_SEALED_MAX.get(); }

    /** Chance that a sealed pile is limited to recent products. */
    public static double recentSealed() { return Config.SELLER_RECENT_SEALED_SHARE.get(); }

    /** How fresh "recent" is: inside this many years of today. */
    public static int recentYears() { return Config.SELLER_RECENT_YEARS.get(); }

    /** Share of a binder's slots that must be filled for the cards to come as a binder. */
    public static double binderShare() { return Config.SELLER_BINDER_SHARE.get(); }

    /** Latest release year of a set that can turn up in an attic. */
    public static int atticUntilYear() { return Config.SELLER_ATTIC_UNTIL_YEAR.get(); }

    /** Minimum years since release for an attic set. */
    public static int atticMinAge() { return Config.SELLER_ATTIC_MIN_AGE.get(); }

    /** What kind of pile a seller brings. */
    public enum Type {
        SMALL("small", 1.0),
        BULK("bulk", 0.55),
        COLLECTION("collection", 0.85),
        ATTIC("attic", 1.0),
        SEALED("sealed", 0.95),
        GRADED("graded", 1.0),
        /** Weight 0 in {@link Settings}, so never rolled here. */
        ANTIQUE("antique", 1.0),
        /** Weight 0 in {@link Settings}, so never rolled here. */
        CIGAR_BOX("cigar_box", 1.0),
        /** Weight 0 in {@link Settings}, so never rolled here. */
        COLLECTIBLE("collectible", 1.0);

        private final String id;
        private final double believed;

        Type(String id, double believed) {
            this.id = id;
            this.believed = believed;
        }

        public String id() { return id; }

        public double believed() { return believed; }

        public String translationKey() { return "tcgpacks.store.seller.type." + id; }

        public static Type byId(@Nullable String id) {
            // A null or unknown id matches nothing and gives SMALL.
            for (var t : values()) if (t.id.equals(id)) return t;
            return SMALL;
        }
    }

    public static final int COLLECTOR_STARS_MIN = 2;
    public static final int COLLECTOR_STARS_MAX = 6;
    /** Mixed into a scan's seed to roll its misprint. */
    private static final long MISPRINT_SALT = 7860360379355958869L;

    /** Types that may be drawn from sets no longer sold in shops. */
    public static final Set<Type> COLLECTOR_TYPES = EnumSet.of(Type.COLLECTION, Type.SEALED, Type.ATTIC);

    /** One item a seller offers and its value per unit. */
    public record Ware(ItemStack stack, long value) {}

    /** What a seller brings: its type and the wares. */
    public record Lot(Type type, List<Ware> wares) {
        /**
         * Copies the wares into an unmodifiable list, so later changes to the caller's list don't
         * reach the lot. List.copyOf throws on null elements.
         */
        public Lot { wares = List.copyOf(wares); }

        public long total() { return SellerOffer.total(wares); }

        public boolean isEmpty() { return wares.isEmpty(); }
    }

    public record Settings(double small, double bulk, double collection, double attic, double sealed, double graded,
            int bulkMin, int bulkMax,
            int collectionMin, int collectionMax,
            double sealedShare, boolean scanned, double collectorShare) {

        public static final Settings DEFAULT = new Settings(0.12, 0.30, 0.25, 0.06, 0.17, 0.10,
            100, 1000,
            50, 300,
            0.15, true, DEFAULT_COLLECTOR_SHARE);

        /** Uses the default collector share. */
        public Settings(double small, double bulk, double collection, double attic, double sealed, double graded,
            int bulkMin, int bulkMax, int collectionMin, int collectionMax, double sealedShare, boolean scanned) {
            this(small, bulk, collection, attic, sealed, graded, bulkMin, bulkMax, collectionMin, collectionMax, sealedShare, scanned, DEFAULT_COLLECTOR_SHARE);
        }

        public Settings withCollectorShare(double share) {
            return new Settings(small, bulk, collection, attic, sealed, graded, bulkMin, bulkMax, collectionMin, collectionMax, sealedShare, scanned, share);
        }

        public static Settings fromConfig() {
            // The max calls make bulkMax and collectionMax at least their minimums, even when
            // configured lower.
            return new Settings(
                Config.SELLER_WEIGHT_SMALL.get(),
                Config.SELLER_WEIGHT_BULK.get(),
                Config.SELLER_WEIGHT_COLLECTION.get(),
                Config.SELLER_WEIGHT_ATTIC.get(),
                Config.SELLER_WEIGHT_SEALED.get(),
                Config.SELLER_WEIGHT_GRADED.get(),
                Config.SELLER_BULK_MIN.get(),
                Math.max(Config.SELLER_BULK_MIN.get(), Config.SELLER_BULK_MAX.get()),
                Config.SELLER_COLLECTION_MIN.get(),
                Math.max(Config.SELLER_COLLECTION_MIN.get(), Config.SELLER_COLLECTION_MAX.get()),
                Config.SELLER_SEALED_SHARE.get(),
                Config.GRADING_SELLER_CARDS_SCANNED.get(),
                Config.SELLER_COLLECTOR_SHARE.get()
            );
        }

        public double weight(Type type) {
            // Negative configured weights count as zero.
            return Math.max(0, switch (type) {
                case SMALL -> small;
                case BULK -> bulk;
                case COLLECTION -> collection;
                case ATTIC -> attic;
                case SEALED -> sealed;
                case GRADED -> graded;
                // Never rolled.
                case ANTIQUE, CIGAR_BOX, COLLECTIBLE -> 0.0;
            });
        }

        /** Picks a type at random by weight; SMALL if no weight is set. */
        public Type roll(RandomSource random) {
            double sum = 0;
            for (var t : Type.values()) sum += weight(t);
            // All weights zero or negative leaves nothing to draw from.
            if (sum <= 0) return Type.SMALL;
            double r = random.nextDouble() * sum;
            for (var t : Type.values()) {
                r -= weight(t);
                if (r < 0) return t;
            }
            // Reached only when rounding leaves r at or above zero after the last weight.
            return Type.SMALL;
        }
    }

    /**
     * The most the shop can spend: the given share of the balance, clamped between min and max;
     * a negative balance gives the larger bound.
     */
    public static long cap(long balance, double share, long min, long max) {
        // A negative balance skips the share and returns the larger bound. Otherwise, a balance of
        // 1000 at share 0.15 with bounds 50 and 500 gives 150. Min wins if it exceeds max.
        if (balance < 0) return Math.max(min, max);
        long c = Math.round(balance * share);
        return Math.max(min, Math.min(max, c));
    }

    /** Sets released on or before the day. */
    public static List<CardSet> released(LocalDate day) {
        var out = new ArrayList<CardSet>();
        // A set is included on its release day itself.
        for (var set : CardSets.all()) if (!day.isBefore(set.release())) out.add(set);
        return out;
    }

    /** Released sets still sold in shops. */
    public static List<CardSet> offered(LocalDate day) {
        var out = new ArrayList<CardSet>();
        for (var set : released(day)) if (set.inShops()) out.add(set);
        return out;
    }

    /** Released sets no longer sold in shops, leaving out antiques. */
    public static List<CardSet> collectorSets(LocalDate day) {
        var out = new ArrayList<CardSet>();
        // Antique sets are left out even when they are no longer sold in shops.
        for (var set : released(day)) if (!set.inShops() && !set.antique()) out.add(set);
        return out;
    }

    public static Lot lot(LocalDate day, RandomSource random, Settings settings, long cap) {
        var sets = offered(day);
        // With no set in shops there is nothing to roll, and the lot is empty.
        if (sets.isEmpty()) return new Lot(Type.SMALL, List.of());
        var type = settings.roll(random);
        var collector = COLLECTOR_TYPES.contains(type) && settings.collectorShare() > 0 ? collectorSets(day) : List.<CardSet>of();
        // Only collector types with a positive share reach here. One collector set is chosen at
        // random, so the lot stays within a single set. If this path yields nothing, the normal
        // build below still runs with the same type.
        if (!collector.isEmpty() && random.nextDouble() < settings.collectorShare()) {
            if (collector.size() > 1) collector = List.of(collector.get(random.nextInt(collector.size())));
            var lot = collectorLot(type, day, collector, random, settings, cap);
            if (lot != null && !lot.isEmpty()) return lot;
        }
        // Up to three attempts, rerolling the type after each empty or rejected lot. The loop also
        // stops once a roll lands on SMALL, which goes straight to the fallback below.
        for (var tries = 0; tries < 3 && type != Type.SMALL; tries++, type = settings.roll(random)) {
            var lot = build(type, day, sets, random, settings, cap);
            if (lot != null && !lot.isEmpty()) return lot;
        }
        return small(day, random, settings, cap);
    }

    /** A few loose wares, most valuable first, as many as fit under the cap; also the fallback. */
    static Lot small(LocalDate day, RandomSource random, Settings settings, long cap) {
        var wares = roll(day, random, settings.sealedShare());
        if (settings.scanned()) wares = withCondition(day, wares, random);
        wares = new ArrayList<>(wares);
        wares.sort(Comparator.comparingLong(Ware::value).reversed());
        var out = new ArrayList<Ware>();
        var sum = 0L;
        for (var w : wares) {
            var v = w.value() * w.stack().getCount();
            // The first ware is always kept, even when it alone exceeds the cap, so a non-empty
            // roll never yields an empty small lot. Later wares that would overshoot are skipped,
            // but cheaper ones after them may still fit.
            if (!out.isEmpty() && sum + v > cap) continue;
            out.add(w);
            sum += v;
        }
        return new Lot(Type.SMALL, out);
    }

    /** A collector lot: sealed, a collection, or attic singles, trimmed to the cap. */
    @Nullable
    static Lot collectorLot(Type type, LocalDate day, List<CardSet> sets, RandomSource random, Settings settings, long cap) {
        // Only COLLECTION, ATTIC and SEALED have a collector form. Any other type returns null,
        // and the caller goes on to the normal build.
        var filled = switch (type) {
            case COLLECTION -> collection(day, sets, random, settings);
            case ATTIC -> collectorSingles(day, sets, random);
            case SEALED -> sealed(day, sets, random);
            default -> null;
        };
        if (filled == null || filled.isEmpty()) return null;
        var fit = filled.trim(day, cap);
        return fit.isEmpty() ? null : new Lot(type, fit.pack(day));
    }

    /** A lot of the given type, or null if it comes out empty or fails its type's check. */
    @Nullable
    private static Lot build(Type type, LocalDate day, List<CardSet> sets, RandomSource random, Settings settings, long cap) {
        var filled = switch (type) {
            case BULK -> bulk(day, sets, random, settings);
            case COLLECTION -> collection(day, sets, random, settings);
            case ATTIC -> attic(day, sets, random);
            case SEALED -> sealed(day, sets, random);
            case GRADED -> graded(day, sets, random);
            default -> null;
        };
        if (filled == null || filled.isEmpty()) return null;
        var fit = filled.trim(day, cap);
        if (type == Type.BULK) {
            var copies = 0;
            for (var n : fit.cards.values()) copies += n;
            // A bulk lot that the cap cut below bulkMin copies is rejected, so the caller rerolls.
            if (copies < settings.bulkMin()) return null;
        }
        if (type == Type.ATTIC) {
            // An attic lot needs at least one holo left after trimming.
            var hasHolo = fit.cards.keySet().stream().map(CardRef::resolve).anyMatch(c -> c != null && c.holo());
            if (!hasHolo) return null;
        }
        return fit.isEmpty() ? null : new Lot(type, fit.pack(day));
    }

    /** What a seller carries before it is trimmed and packed into wares. */
    static final class Pile {
        /** Card counts by print. */
        final Map<CardRef, Integer> cards = new LinkedHashMap<>();
        /** Sealed product: boosters, boxes and other products. */
        final List<ItemStack> sealed = new ArrayList<>();
        /** Single items such as graded slabs and scanned cards. */
        final List<ItemStack> singles = new ArrayList<>();
        /** Set whose master binder the cards go into, if any; boxed packs loose cards into bulk boxes. */
        @Nullable String binderSet;
        boolean boxed;

        boolean isEmpty() {
            return cards.isEmpty() && sealed.isEmpty() && singles.isEmpty();
        }

        void add(CardData card, Variant variant, int n) {
            cards.merge(CardRef.of(card, variant), n, Integer::sum);
        }

        /** The most expensive goods first, as many of each as still fit under the cap. */
        Pile trim(LocalDate day, long cap) {
            /** One entry of a pile: its kind, what it is, its price and how many. */
            record Unit(int kind, Object what, long price, int count) {}
            var units = new ArrayList<Unit>();
            for (var e : cards.entrySet()) {
                var card = e.getKey().resolve();
                var p = card == null ? -1L : Market.cardPrice(day, card, e.getKey().variantOrUnlimited());
                // Unresolvable cards get -1, and anything priced zero or less is dropped and never
                // taken.
                if (p > 0) units.add(new Unit(0, e.getKey(), p, e.getValue()));
            }
            for (var s : sealed) {
                var p = worth(day, s);
                if (p > 0) units.add(new Unit(1, s, p, 1));
            }
            for (var s : singles) {
                var p = worth(day, s);
                if (p > 0) units.add(new Unit(2, s, p, 1));
            }
            units.sort(Comparator.comparingLong(Unit::price).reversed());
            var out = new Pile();
            out.binderSet = binderSet;
            out.boxed = boxed;
            var sum = 0L;
            for (var u : units) {
                // Integer division takes as many whole copies as the remaining budget buys, capped
                // at the count held. For example, cap 100, sum 30 and price 25 give 2. Units go
                // most expensive first, so a unit too dear to fit is skipped and cheaper ones
                // later can still fill the gap. The max with 0 keeps a negative budget from
                // yielding a negative take.
                var take = (int) Math.min(u.count(), Math.max(0, (cap - sum) / u.price()));
                if (take <= 0) continue;
                sum += u.price() * take;
                switch (u.kind()) {
                    case 0 -> out.cards.merge((CardRef) u.what(), take, Integer::sum);
                    case 1 -> out.sealed.add((ItemStack) u.what());
                    default -> out.singles.add((ItemStack) u.what());
                }
            }
            // Catalogue order.
            var sorted = new TreeMap<CardRef, Integer>(CardBoxContents.ORDER);
            sorted.putAll(out.cards);
            out.cards.clear();
            out.cards.putAll(sorted);
            return out;
        }

        List<Ware> pack(LocalDate day) {
            var goods = new ArrayList<ItemStack>();
            var rest = new LinkedHashMap<>(cards);
            var binder = this.binderSet == null ? ItemStack.EMPTY : binder(this.binderSet, rest);
            if (!binder.isEmpty()) goods.add(binder);
            rest.values().removeIf(n -> n <= 0);
            var loose = new ArrayList<ItemStack>();
            for (var e : rest.entrySet()) {
                var card = e.getKey().resolve();
                var n = e.getValue();
                while (card != null && n > 0) {
                    // Splits each print into stacks of at most 64.
                    var k = Math.min(n, 64);
                    loose.add(CardItem.stack(card, e.getKey().variantOrUnlimited()).copyWithCount(k));
                    n -= k;
                }
            }
            // Loose cards go into bulk boxes when the pile is marked boxed, or when more distinct
            // prints remain than looseMax. Rest's size counts prints left after the binder took
            // its share, not copies.
            goods.addAll((boxed && !loose.isEmpty()) || rest.size() > looseMax() ? BulkBoxBlock.pack(loose) : loose);
            // More sealed items than looseMax are packed together into a single storage cabinet
            // instead of being offered one by one.
            if (sealed.size() > looseMax()) {
                var cabinet = new ItemStack(ModBlocks.STORAGE_CABINET_ITEM.get());
                cabinet.set(ModComponents.STORAGE_CABINET.get(), new StorageCabinetContents(sealed));
                goods.add(cabinet);
            } else {
                goods.addAll(sealed);
            }
            goods.addAll(singles);
            var out = new ArrayList<Ware>(goods.size());
            // A ware's value is never negative, so an unpriced item adds nothing to a lot's total.
            for (var g : goods) out.add(new Ware(g, Math.max(0, worth(day, g))));
            return out;
        }

        /** A master binder holding one of each card of the set, taken out of rest; empty if too few slots would be filled. */
        private static ItemStack binder(String setId, Map<CardRef, Integer> rest) {
            var layout = BinderLayout.of(BinderMode.MASTER, setId);
            if (layout.isEmpty()) return ItemStack.EMPTY;
            // The first card for each slot fills it.
            var sleeves = new TreeMap<Integer, CardRef>();
            for (var e : rest.entrySet()) {
                if (!e.getKey().set().equals(setId) || e.getValue() <= 0) continue;
                var slot = BinderLayout.slotOf(layout, e.getKey());
                if (slot >= 0 && !sleeves.containsKey(slot)) sleeves.put(slot, e.getKey());
            }
            // A binder is only made when enough distinct slots are filled. With a share of 0.5 and
            // a 120-slot layout, that is at least 60 slots. Below that, the cards stay loose.
            if (sleeves.size() < binderShare() * layout.size()) return ItemStack.EMPTY;
            // The smallest binder that fits the set.
            var size = BinderSetup.fits(BinderItem.Size.SMALL, BinderMode.MASTER, setId) ? BinderItem.Size.SMALL
                : BinderSetup.fits(BinderItem.Size.LARGE, BinderMode.MASTER, setId) ? BinderItem.Size.LARGE : null;
            if (size == null) return ItemStack.EMPTY;
            var empty = BinderSetup.create(size, BinderMode.MASTER, setId);
            var entries = new ArrayList<BinderData.Entry>();
            for (var e : sleeves.entrySet()) {
                entries.add(new BinderData.Entry(e.getKey(), e.getValue()));
                // Each sleeved print leaves one copy less in rest. Prints that drop to zero are
                // removed by the caller before the loose stacks are built.
                rest.merge(e.getValue(), -1, Integer::sum);
            }
            var stack = new ItemStack(size == BinderItem.Size.SMALL ? ModItems.BINDER.get() : ModItems.BINDER_LARGE.get());
            stack.set(ModComponents.BINDER.get(), new BinderData(empty.mode(), empty.set(), empty.pages(), entries));
            return stack;
        }
    }

    /** Cards of the set that pass the filter and have a priced print on the day. */
    private static List<CardData> pool(LocalDate day, CardSet set, Predicate<CardData> filter) {
        var out = new ArrayList<CardData>();
        for (var c : set.cards()) if (filter.test(c) && !prints(day, c).isEmpty()) out.add(c);
        return out;
    }

    /** Bulk material: no foils, no energy, rarity rank two or lower. */
    private static boolean bulkCard(CardData c) {
        return !c.rarity().foil() && c.rarity() != Rarity.ENERGY && c.rarity().rank() <= 2;
    }

    /** A log-uniform random number between lo and hi. */
    private static int logBetween(RandomSource random, int lo, int hi) {
        if (hi <= lo) return lo;
        // Only valid for lo of at least 1, since the log of zero is minus infinity; callers clamp
        // to 1. With lo 100 and hi 1000 the median result is about 316, so each order of magnitude
        // is equally likely.
        return (int) Math.round(Math.exp(Math.log(lo) + (Math.log(hi) - Math.log(lo)) * random.nextDouble()));
    }

    /** A boxed pile of bulk cards from one to four booster sets. */
    private static Pile bulk(LocalDate day, List<CardSet> sets, RandomSource random, Settings settings) {
        var own = new ArrayList<>(sets);
        // A java.util.Random seeded from the game random keeps the shuffle reproducible from the
        // same RandomSource.
        Collections.shuffle(own, new Random(random.nextLong()));
        var pools = new ArrayList<List<CardData>>();
        // Up to one to four sets, fewer when not enough sets have bulk cards.
        var want = 1 + random.nextInt(4);
        for (var set : own) {
            var p = set.hasBoosters() ? pool(day, set, SellerOffer::bulkCard) : List.<CardData>of();
            if (p.isEmpty()) continue;
            pools.add(p);
            if (pools.size() >= want) break;
        }
        if (pools.isEmpty()) return null;
        var pile = new Pile();
        pile.boxed = true;
        var n = logBetween(random, Math.max(1, settings.bulkMin()), Math.max(1, settings.bulkMax()));
        for (var i = 0; i < n; i++) {
            var p = pools.get(random.nextInt(pools.size()));
            var card = p.get(random.nextInt(p.size()));
            var v = print(day, card, random, 3, 1);
            // Parallel prints count as unlimited.
            pile.add(card, v.parallel() ? Variant.UNLIMITED : v, 1);
        }
        return pile;
    }

    /** Part of one booster set, mostly at one print, padded with duplicate bulk cards up to a target size. */
    private static Pile collection(LocalDate day, List<CardSet> sets, RandomSource random, Settings settings) {
        var candidates = new ArrayList<CardSet>();
        for (var s : sets) if (s.hasBoosters()) candidates.add(s);
        if (candidates.isEmpty()) return null;
        var set = candidates.get(random.nextInt(candidates.size()));
        var prints = new ArrayList<Variant>();
        for (var v : set.variants()) {
            var p = set.print(v);
            if (p != null && !day.isBefore(p.from())) prints.add(v);
        }
        // Unlimited is taken when it is the only print, and three times in four when other prints
        // exist too. With no dated prints it falls back to unlimited.
        var variant = prints.contains(Variant.UNLIMITED) && (prints.size() == 1 || random.nextDouble() < 0.75)
            ? Variant.UNLIMITED : prints.isEmpty() ? Variant.UNLIMITED : prints.get(random.nextInt(prints.size()));
        // Between 0.35 and 0.97 of the set is owned; foils are kept at four fifths of that rate.
        var coverage = 0.35 + 0.62 * random.nextDouble();
        var pile = new Pile();
        pile.binderSet = set.id();
        var doubles = new ArrayList<CardData>();
        for (var c : set.cards()) {
            // The chosen print when it is priced, else unlimited when that is priced.
            var v = c.has(variant) && c.prices(variant).at(day) > 0 ? variant
                : c.has(Variant.UNLIMITED) && c.prices(Variant.UNLIMITED).at(day) > 0 ? Variant.UNLIMITED : null;
            if (v == null || day.isBefore(set.release())) continue;
            var chance = c.rarity().foil() ? coverage * 0.8 : coverage;
            if (random.nextDouble() < chance) {
                pile.add(c, withPackError(day, c, v, random), 1);
                if (bulkCard(c)) doubles.add(c);
            }
        }
        if (pile.cards.isEmpty()) return null;
        var target = logBetween(random, Math.max(1, settings.collectionMin()), Math.max(1, settings.collectionMax()));
        // Have starts at the number of distinct prints and counts each padding copy. Padding stops
        // at target, and never runs when doubles is empty.
        for (var have = pile.cards.size(); have < target && !doubles.isEmpty(); have++) {
            var c = doubles.get(random.nextInt(doubles.size()));
            var v = c.has(variant) && c.prices(variant).at(day) > 0 ? variant : Variant.UNLIMITED;
            pile.add(c, v, 1);
        }
        return pile;
    }

    /** A few holos and other cards from old English sets. */
    private static Pile attic(LocalDate day, List<CardSet> sets, RandomSource random) {
        var old = new ArrayList<CardSet>();
        for (var s : sets) if (!s.modern() && !s.sport() && s.english()
            && s.release().getYear() <= atticUntilYear() && !day.isBefore(s.release().plusYears(atticMinAge()))) old.add(s);
        if (old.isEmpty()) return null;
        var holos = new ArrayList<CardData>();
        var others = new ArrayList<CardData>();
        for (var s : old) {
            holos.addAll(pool(day, s, c -> c.rarity().foil()));
            others.addAll(pool(day, s, c -> !c.rarity().foil() && c.rarity() != Rarity.ENERGY));
        }
        if (holos.isEmpty()) return null;
        var pile = new Pile();
        var n = 5 + random.nextInt(16);
        // Between 2 and 6 of the first draws come from the holos, never more than n. When no other
        // cards exist, every draw is a holo.
        var h = Math.min(n, 2 + random.nextInt(5)); // how many come from the holos
        for (var i = 0; i < n; i++) {
            var p = i < h || others.isEmpty() ? holos : others;
            var card = p.get(random.nextInt(p.size()));
            pile.add(card, print(day, card, random, 3, 2), 1);
        }
        return pile;
    }

    /** Singles from one collector set, the first few drawn from its most valuable fifth. */
    @Nullable
    private static Pile collectorSingles(LocalDate day, List<CardSet> sets, RandomSource random) {
        var set = sets.get(random.nextInt(sets.size()));
        var all = pool(day, set, c -> true);
        if (all.isEmpty()) return null;
        var byValue = new ArrayList<>(all);
        byValue.sort(Comparator.comparingLong((CardData c) -> c.prices(Variant.UNLIMITED).at(day)).reversed());
        // The top fifth by unlimited price, at least one card; with 12 cards that is the 2
        // dearest.
        var stars = byValue.subList(0, Math.max(1, byValue.size() / 5));
        var pile = new Pile();
        var n = 5 + random.nextInt(16);
        var h = Math.min(n, 2 + random.nextInt(5));
        for (var i = 0; i < n; i++) {
            var p = i < h ? stars : all;
            var card = p.get(random.nextInt(p.size()));
            pile.add(card, print(day, card, random, 3, 1), 1);
        }
        return pile;
    }

    /** Sealed boosters, booster boxes and other products, up to sealedMax items. */
    private static Pile sealed(LocalDate day, List<CardSet> sets, RandomSource random) {
        List<CardSet> owners = new ArrayList<>();
        // Owners and prints are parallel lists: the set at an index owns the print at the same
        // index. The recent filter keeps them aligned.
        List<CardSet.Print> prints = new ArrayList<>();
        List<SealedProduct> products = new ArrayList<>();
        for (var set : sets) {
            if (set.hasBoosters()) {
                for (var v : set.variants()) {
                    var p = set.print(v);
                    if (p != null && !day.isBefore(p.from()) && p.booster().at(day) > 0) {
                        prints.add(p);
                        owners.add(set);
                    }
                }
            }
            for (var product : set.products()) if (Market.productPrice(day, product) > 0) products.add(product);
        }
        if (prints.isEmpty() && products.isEmpty()) return null;
        // Sometimes keep only what came out in recent years, if there is any.
        if (random.nextDouble() < recentSealed()) {
            var since = day.minusYears(recentYears());
            List<CardSet> recentOwners = new ArrayList<>();
            List<CardSet.Print> recentPrints = new ArrayList<>();
            for (var i = 0; i < prints.size(); i++) {
                if (!prints.get(i).from().isBefore(since)) {
                    recentOwners.add(owners.get(i));
                    recentPrints.add(prints.get(i));
                }
            }
            List<SealedProduct> recentProducts = new ArrayList<>();
            for (var p : products) if (!p.from().isBefore(since)) recentProducts.add(p);
            // The recent filter is only applied when it leaves something, so a pile never empties
            // because of it.
            if (!recentPrints.isEmpty() || !recentProducts.isEmpty()) {
                owners = recentOwners;
                prints = recentPrints;
                products = recentProducts;
            }
        }
        var pile = new Pile();
        var lots = 1 + random.nextInt(3);
        for (var l = 0; l < lots && pile.sealed.size() < sealedMax(); l++) {
            var r = random.nextDouble();
            // && binds tighter than ||. Products are chosen at r of 0.75 or more when there are
            // any, and always when no booster print is left. The earlier checks ensure products is
            // then non-empty.
            if (r >= 0.75 && !products.isEmpty() || prints.isEmpty()) {
                var product = products.get(random.nextInt(products.size()));
                var n = 1 + random.nextInt(4);
                for (var k = 0; k < n && pile.sealed.size() < sealedMax(); k++) {
                    pile.sealed.add(SealedProductItem.stack(product, random));
                }
            } else {
                var i = random.nextInt(prints.size());
                var set = owners.get(i);
                var print = prints.get(i);
                // Below 0.35, one to four booster boxes are added when the print has a box price;
                // otherwise five to thirty-six boosters. Every loop stops at sealedMax.
                if (r < 0.35 && Market.boxPrice(day, set, print.variant()) > 0) {
                    var n = 1 + random.nextInt(4);
                    for (var k = 0; k < n && pile.sealed.size() < sealedMax(); k++) {
                        pile.sealed.add(BoosterBoxItem.stack(set.id(), print.variant(), random.nextLong(), null));
                    }
                } else {
                    var n = 5 + random.nextInt(32);
                    for (var k = 0; k < n && pile.sealed.size() < sealedMax(); k++) {
                        pile.sealed.add(BoosterPackItem.stack(set, print.variant(), random.nextLong()));
                    }
                }
            }
        }
        return pile;
    }

    /** Holos and rares, some graded from the better of two scans, the rest as scanned singles. */
    private static Pile graded(LocalDate day, List<CardSet> sets, RandomSource random) {
        var holos = new ArrayList<CardData>();
        var rares = new ArrayList<CardData>();
        for (var s : sets) {
            holos.addAll(pool(day, s, c -> c.rarity().foil()));
            rares.addAll(pool(day, s, c -> !c.rarity().foil() && c.rarity().rank() >= 4));
        }
        if (holos.isEmpty() && rares.isEmpty()) return null;
        var pile = new Pile();
        var n = 3 + random.nextInt(8);
        for (var i = 0; i < n; i++) {
            // Rares are drawn one time in five when both pools have cards. An empty pool always
            // yields to the other.
            var p = !rares.isEmpty() && (holos.isEmpty() || random.nextDouble() >= 0.8) ? rares : holos;
            var card = p.get(random.nextInt(p.size()));
            var variant = print(day, card, random, 3, 1);
            var stack = CardItem.stack(card, variant);
            if (random.nextDouble() < 0.65) {
                var a = AnalyzerBlockEntity.scan(stack.copy(), random.nextLong(), false);
                var b = AnalyzerBlockEntity.scan(stack.copy(), random.nextLong(), false);
                if (a != null && b != null) {
                    // Both scans run on copies and the better grade wins, with a tie going to the
                    // first. The misprint is applied to a third copy.
                    var best = misprint(stack.copy(), card, b.grade() > a.grade() ? b : a);
                    pile.singles.add(GradedCardItem.stack(Grader.grade(CardRef.of(card, variant), best, day)));
                }
            } else if (misprint(stack, card, AnalyzerBlockEntity.scan(stack, random.nextLong(), false)) != null) {
                pile.singles.add(stack);
            }
        }
        return pile;
    }

    /** A random priced print of the card, weighted by weightOf, possibly turned into its pack error. */
    private static Variant print(LocalDate day, CardData card, RandomSource random, int regular, int early) {
        var prints = prints(day, card);
        if (prints.isEmpty()) return Variant.UNLIMITED;
        var weight = 0;
        for (var v : prints) weight += weightOf(v, regular, early);
        // Each print weighs at least 1, so the bound is positive whenever prints is non-empty. The
        // max only guards the nextInt call.
        var pick = random.nextInt(Math.max(1, weight));
        for (var v : prints) {
            pick -= weightOf(v, regular, early);
            if (pick < 0) return withPackError(day, card, v, random);
        }
        return withPackError(day, card, prints.get(0), random);
    }

    /** The print's error variant at the card's pack error share, when that error is priced. */
    static Variant withPackError(LocalDate day, CardData card, Variant print, RandomSource random) {
        var error = Variant.errorOf(print);
        var e = error == null ? null : card.packError(error);
        // The print is kept when it has no error variant, when the card has no pack error for it,
        // or when the error is not priced on the day.
        if (e == null || card.prices(error).at(day) <= 0) return print;
        return random.nextDouble() < e.share() ? error : print;
    }

    /** Unlimited weighs regular, first edition, shadowless and no-rarity weigh early, the rest 1. */
    private static int weightOf(Variant v, int regular, int early) {
        if (v == Variant.UNLIMITED) return regular;
        return v == Variant.FIRST_EDITION || v == Variant.SHADOWLESS || v == Variant.NO_RARITY ? early : 1;
    }

    /** A few loose cards, or at the sealed share a booster or box. */
    public static List<Ware> roll(LocalDate day, RandomSource random, double sealedShare) {
        var sets = offered(day);
        if (sets.isEmpty()) return List.of();
        if (random.nextDouble() < sealedShare) {
            var sealed = smallSealed(day, sets, random);
            if (!sealed.isEmpty()) return sealed;
        }
        var out = new ArrayList<Ware>();
        var n = 2 + random.nextInt(4);
        for (var i = 0; i < n; i++) {
            var w = card(day, sets.get(random.nextInt(sets.size())), random);
            if (w != null) out.add(w);
        }
        return out;
    }

    /** One loose card of the set: a holo, a rare or a common by the configured chances. */
    private static Ware card(LocalDate day, CardSet set, RandomSource random) {
        var roll = random.nextDouble();
        var pool = new ArrayList<CardData>();
        var any = new ArrayList<CardData>();
        for (var c : set.cards()) {
            if (c.rarity() == Rarity.ENERGY || prints(day, c).isEmpty()) continue;
            any.add(c);
            var foil = c.rarity().foil();
            var rare = c.rarity() == Rarity.RARE;
            // One roll picks the pool for the whole set: below holoChance the foils, below
            // holoChance plus rareChance the rares, else non-foil non-rare cards. With chances 0.1
            // and 0.2, a roll of 0.25 takes the rares.
            if (roll < holoChance() ? foil : roll < holoChance() + rareChance() ? rare : !foil && !rare) pool.add(c);
        }
        // When the rolled pool is empty, any priced non-energy card may be drawn.
        if (pool.isEmpty()) pool = any;
        if (pool.isEmpty()) return null;
        var card = pool.get(random.nextInt(pool.size()));
        var prints = prints(day, card);
        var weight = 0;
        for (var v : prints) weight += v == Variant.UNLIMITED ? 3 : 1;
        // Every card in the pool has at least one priced print, so weight is at least 1 here.
        var pick = random.nextInt(weight);
        var variant = prints.get(0);
        for (var v : prints) {
            pick -= v == Variant.UNLIMITED ? 3 : 1;
            if (pick < 0) {
                variant = v;
                break;
            }
        }
        variant = withPackError(day, card, variant, random);
        return new Ware(CardItem.stack(card, variant), card.prices(variant).at(day));
    }

    /** The card's prints priced on the day; none before its set's release. */
    static List<Variant> prints(LocalDate day, CardData card) {
        var out = new ArrayList<Variant>();
        if (day.isBefore(card.set().release())) return out;
        for (var v : card.variants()) if (card.prices(v).at(day) > 0) out.add(v);
        return out;
    }

    /** A booster box, or one to three boosters of a single print. */
    private static List<Ware> smallSealed(LocalDate day, List<CardSet> sets, RandomSource random) {
        var prints = new ArrayList<CardSet.Print>();
        var owners = new ArrayList<CardSet>();
        for (var set : sets) {
            if (!set.hasBoosters()) continue;
            for (var v : set.variants()) {
                var p = set.print(v);
                if (p != null && !day.isBefore(p.from()) && p.booster().at(day) > 0) {
                    prints.add(p);
                    owners.add(set);
                }
            }
        }
        if (prints.isEmpty()) return List.of();
        var i = random.nextInt(prints.size());
        var set = owners.get(i);
        var print = prints.get(i);
        var out = new ArrayList<Ware>();
        var box = random.nextDouble() < boxChance();
        // A box needs both a set box and a print box priced on the day. Otherwise boosters are
        // offered even when the box roll succeeded.
        if (box && set.box() != null && print.box() != null && print.box().at(day) > 0) {
            out.add(new Ware(BoosterBoxItem.stack(set.id(), print.variant(), random.nextLong(), null), print.box().at(day)));
            return out;
        }
        // One booster, or with chance 0.35 two or three.
        var n = 1 + (random.nextDouble() < 0.35 ? 1 + random.nextInt(2) : 0);
        for (var k = 0; k < n; k++) {
            out.add(new Ware(BoosterPackItem.stack(set, print.variant(), random.nextLong()), print.booster().at(day)));
        }
        return out;
    }

    /**
     * Value is per unit, so each ware counts value times stack size.
     */
    public static long total(List<Ware> wares) {
        var sum = 0L;
        for (var w : wares) sum += w.value() * w.stack().getCount();
        return sum;
    }

    /** Scans unscanned card singles and prices them by their condition; other wares stay as they are. */
    public static List<Ware> withCondition(LocalDate day, List<Ware> wares, RandomSource random) {
        var out = new ArrayList<Ware>(wares.size());
        for (var w : wares) {
            var card = CardItem.cardOf(w.stack());
            // Non-cards, and cards that already have a condition, pass through unchanged.
            if (card == null || CardValue.condition(w.stack()) != null) {
                out.add(w);
                continue;
            }
            // The priced ware is a single card whatever the original count. The scan writes to
            // this copy, leaving the input ware's stack as it was.
            var stack = w.stack().copyWithCount(1);
            var seed = random.nextLong();
            var c = misprint(stack, card, AnalyzerBlockEntity.scan(stack, seed, false));
            var value = c == null ? w.value()
                : GradePrices.scanned(day, card, CardItem.variantOf(stack), c.tier(), c.misprintKind());
            out.add(new Ware(stack, value));
        }
        return out;
    }

    /** At the misprint share, adds a misprint to a scan that has none and stores it on the stack. */
    @Nullable
    static Condition misprint(ItemStack stack, CardData card, @Nullable Condition c) {
        // A null scan, or one that already carries a misprint, is returned unchanged.
        if (c == null || c.misprintKind() != null) return c;
        // Seeded from the scan's own seed, so the same scan always gives the same misprint
        // decision and kind.
        var r = RandomSource.create(c.seed() ^ MISPRINT_SALT);
        if (r.nextDouble() >= misprintShare()) return c;
        var m = Misprint.roll(card, CardItem.variantOf(stack), r);
        if (m == null) return c;
        var out = c.withMisprint(m);
        // Writes the new condition onto the passed stack, so callers pass a copy when the original
        // must stay as it is.
        stack.set(ModComponents.CONDITION.get(), out);
        return out;
    }

    public static double misprintShare() { return Config.GRADING_SELLER_MISPRINT_SHARE.get(); }

    /**
     * What the shop counts a stack as worth on the day: cards, sealed product, and the contents
     * of bulk boxes, card boxes, binders and cabinets; -1 for an empty stack.
     */
    public static long worth(LocalDate day, ItemStack stack) {
        // Checks run in order and the first match decides. Containers are valued by their
        // contents, with nested bulk boxes and cabinets valued recursively and negative entries
        // counted as zero.
        if (stack.isEmpty()) return -1;
        if (CardValue.ref(stack) != null) return CardValue.of(day, stack);
        var pack = BoosterPackItem.setOf(stack);
        if (pack != null) return Market.boosterPrice(day, pack, BoosterPackItem.variantOf(stack));
        var box = BoosterBoxItem.setOf(stack);
        if (box != null) return Market.boxPrice(day, box, BoosterPackItem.variantOf(stack));
        var product = SealedProductItem.productOf(stack);
        if (product != null) return Market.productPrice(day, product);
        var bulk = BulkBoxBlock.contents(stack);
        if (bulk != null) {
            var sum = 0L;
            for (var s : bulk) sum += Math.max(0, worth(day, s)) * s.getCount();
            return sum;
        }
        var cards = stack.get(ModComponents.CARD_BOX.get());
        if (cards != null) {
            var sum = 0L;
            for (var e : cards.entries()) {
                var card = e.card().resolve();
                var p = card == null ? -1L : Market.cardPrice(day, card, e.card().variantOrUnlimited());
                sum += Math.max(0, p) * e.count();
            }
            return sum;
        }
        var binder = Binder.data(stack);
        if (binder != null) {
            var sum = 0L;
            for (var e : binder.cards()) {
                var card = e.card().resolve();
                var p = card == null ? -1L : Market.cardPrice(day, card, e.card().variantOrUnlimited());
                // A binder holds one card per entry, so each entry counts once.
                sum += Math.max(0, p);
            }
            return sum;
        }
        var cabinet = stack.get(ModComponents.STORAGE_CABINET.get());
        if (cabinet != null) {
            var sum = 0L;
            for (var s : cabinet.items()) sum += Math.max(0, worth(day, s)) * s.getCount();
            return sum;
        }
        // Anything not recognised above is left to PieceSeller.
        return PieceSeller.worth(day, stack);
    }
}
