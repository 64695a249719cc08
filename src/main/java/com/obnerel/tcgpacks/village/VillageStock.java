package com.obnerel.tcgpacks.village;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * What a village shop puts on its shelves, sealed backs and showcases.
 */
public final class VillageStock {

    /** The fewest singles a showcase holds. */
    public static int cardsMin() {
        return Config.VILLAGE_CARDS_MIN.get();
    }

    /** The most singles a showcase holds. */
    public static int cardsMax() {
        // Keeps max at least min, so the nextInt bound max - min + 1 stays at least 1: min 3 with
        // max 2 always gives 3.
        return Math.max(cardsMin(), Config.VILLAGE_CARDS_MAX.get());
    }

    /** The fewest boosters a shelf compartment holds. */
    public static int boostersMin() {
        return Config.VILLAGE_BOOSTERS_MIN.get();
    }

    public static int boostersMax() {
        // The same floor as cardsMax, for boosters.
        return Math.max(boostersMin(), Config.VILLAGE_BOOSTERS_MAX.get());
    }

    /**
     * What one hut's three fixtures hold: each shelf compartment a few of one booster, each sealed
     * back compartment display boxes or a sealed product, each showcase a handful of singles.
     */
    public record Plan(List<List<ItemStack>> shelves, List<List<ItemStack>> sealed, List<List<ItemStack>> showcases) {
        /** Every stack in the plan. */
        public List<ItemStack> all() {
            List<ItemStack> out = new ArrayList<>();
            // Stacks come out in shelves, sealed, showcases order.
            for (List<List<ItemStack>> kind : List.of(shelves, sealed, showcases)) kind.forEach(out::addAll);
            return out;
        }
    }

    private VillageStock() {}

    /** Whether a shop sells this set: an English critters set in shops that has boosters. */
    public static boolean sells(CardSet set) {
        return set != null && set.inShops() && set.critters() && set.english() && set.hasBoosters();
    }

    /** One staple booster line: a set, and which of its packaged variants to stock. */
    public record Offer(CardSet set, Variant variant) {
    }

    /**
     * Every booster variant of every shop set that is in stores and priced on this day, newest
     * print first.
     */
    public static List<Offer> boosters(LocalDate day) {
        return boosters(day, p -> true);
    }

    /** {@link #boosters}, limited to the products {@code available} accepts. */
    public static List<Offer> boosters(LocalDate day, Predicate<Product> available) {
        List<Offer> out = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            if (!sells(set)) continue;
            for (Variant v : set.variants()) {
                CardSet.Print print = set.print(v);
                if (print == null || !print.inStores(day)) continue;
                if (Market.boosterPrice(day, set, v) <= 0) continue;
                if (!available.test(new Product(set.id(), v))) continue;
                out.add(new Offer(set, v));
            }
        }
        // Only the print date is reversed; sets printed the same day stay in catalogue index
        // order.
        out.sort(Comparator.comparing((Offer o) -> o.set().print(o.variant()).from()).reversed()
                .thenComparing(o -> CardSets.index(o.set().id())));
        return out;
    }

    // -- sealed product ----------------------------------------------------------------------------

    /** Every booster line that also sells as a priced display box, in booster order. */
    public static List<Offer> displays(LocalDate day) {
        return displays(day, p -> true);
    }

    public static List<Offer> displays(LocalDate day, Predicate<Product> available) {
        List<Offer> out = new ArrayList<>();
        // Booster lines are taken unfiltered; only the display product is checked against
        // available.
        for (Offer o : boosters(day)) {
            if (o.set().box() == null) continue;
            if (Market.boxPrice(day, o.set(), o.variant()) <= 0) continue;
            if (!available.test(Product.display(o.set().id(), o.variant()))) continue;
            out.add(o);
        }
        return out;
    }

    /**
     * Every sealed product of a set the shops sell that is in shops, in stores and priced on
     * this day.
     */
    public static List<SealedProduct> products(LocalDate day) {
        return products(day, p -> true);
    }

    public static List<SealedProduct> products(LocalDate day, Predicate<Product> available) {
        List<SealedProduct> out = new ArrayList<>();
        for (SealedProduct p : CardSets.products()) {
            if (!sells(p.set()) || !p.inShops() || !p.inStores(day)) continue;
            if (Market.productPrice(day, p) <= 0) continue;
            if (!available.test(Product.of(p))) continue;
            out.add(p);
        }
        return out;
    }

    /** One card + variant on offer from a village shop. */
    public record Single(CardData card, Variant variant) {
    }

    /**
     * The priced singles of rarity rank 4 or higher from released sets the shops sell.
     *
     * <p>{@code inStoresOnly} keeps only sets with a print in stores on this day.
     */
    public static List<Single> singles(LocalDate day, boolean inStoresOnly) {
        List<Single> out = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            if (!sells(set) || day.isBefore(set.release())) continue;
            if (inStoresOnly && set.variants().stream().noneMatch(v -> set.print(v) != null && set.print(v).inStores(day))) continue;
            for (CardData card : set.cards()) {
                // Cards below rarity rank 4 are never stocked as singles.
                if (card.rarity().rank() < 4) continue;
                for (Variant v : card.variants()) {
                    if (Market.cardPrice(day, card, v) > 0) out.add(new Single(card, v));
                }
            }
        }
        return out;
    }

    /**
     * Lay out every fixture of one hut — shelves, sealed backs, showcases — from one seed.
     */
    public static Plan plan(LocalDate day, long seed, int shelves, int sealed, int showcases) {
        return plan(day, seed, shelves, sealed, showcases, p -> true);
    }

    public static Plan plan(LocalDate day, long seed, int shelves, int sealed, int showcases,
                            Predicate<Product> available) {
        // One random stream feeds all three fixtures in this order, so the same day, seed and
        // filter give the same plan, but changing the shelf count also reshuffles the sealed backs
        // and showcases.
        RandomSource random = RandomSource.create(seed);
        return new Plan(shelves(day, random, shelves, available), sealed(day, random, sealed, available),
                showcases(day, random, showcases));
    }

    private static List<List<ItemStack>> shelves(LocalDate day, RandomSource random, int shelves,
                                                 Predicate<Product> available) {
        List<Offer> offers = boosters(day, available);
        List<List<ItemStack>> out = new ArrayList<>();
        int compartments = shelves * ShelfBlockEntity.COMPARTMENTS;
        for (int i = 0; i < compartments; i++) {
            List<ItemStack> fill = new ArrayList<>();
            if (!offers.isEmpty()) {
                // Offers repeat round-robin: with 3 offers, 8 compartments get offers 0, 1, 2, 0,
                // 1, 2, 0, 1.
                Offer o = offers.get(i % offers.size());
                int n = boostersMin() + random.nextInt(boostersMax() - boostersMin() + 1);
                // Each pack gets its own seed from the stream.
                for (int k = 0; k < n; k++) fill.add(BoosterPackItem.stack(o.set(), o.variant(), random.nextLong()));
            }
            // With no offers each compartment still gets an empty list, so the list length always
            // equals the compartment count.
            out.add(fill);
        }
        return out;
    }

    // Sealed backs: the first two compartments of every six hold display boxes, the rest the
    // shuffled sealed products; each display line is used at most twice.
    private static List<List<ItemStack>> sealed(LocalDate day, RandomSource random, int shelves,
                                                Predicate<Product> available) {
        List<Offer> displays = displays(day, available);
        List<SealedProduct> products = new ArrayList<>(products(day, available));
        shuffle(products, random);

        List<List<ItemStack>> out = new ArrayList<>();
        int compartments = shelves * SealedShelfBlockEntity.COMPARTMENTS;
        int nextDisplay = 0;
        int nextProduct = 0;
        for (int i = 0; i < compartments; i++) {
            List<ItemStack> fill = new ArrayList<>();
            // Once the products run out, display boxes may fill the remaining compartments too.
            boolean displaySlot = i % SealedShelfBlockEntity.COMPARTMENTS < 2 || nextProduct >= products.size();
            // Each display line is used at most twice: 3 display lines fill at most 6
            // compartments.
            if (displaySlot && !displays.isEmpty() && nextDisplay < displays.size() * 2) {
                Offer o = displays.get(nextDisplay++ % displays.size());
                int n = 1 + random.nextInt(2);
                for (int k = 0; k < n; k++) fill.add(BoosterBoxItem.stack(o.set(), o.variant(), random));
            } else if (nextProduct < products.size()) {
                SealedProduct p = products.get(nextProduct++);
                int n = 1 + random.nextInt(3);
                for (int k = 0; k < n; k++) fill.add(SealedProductItem.stack(p, random));
            }
            out.add(fill);
        }
        return out;
    }

    /**
     * Twelve compartments per showcase, filled with distinct singles drawn either from sets in
     * stores today or from any sold set; the rest stay empty.
     */
    private static List<List<ItemStack>> showcases(LocalDate day, RandomSource random, int showcases) {
        List<Single> fresh = singles(day, true);
        List<Single> any = singles(day, false);
        List<List<ItemStack>> out = new ArrayList<>();
        for (int s = 0; s < showcases; s++) {
            // With no priced singles at all, a showcase stays empty.
            int n = any.isEmpty() ? 0 : cardsMin() + random.nextInt(cardsMax() - cardsMin() + 1);
            List<Single> chosen = new ArrayList<>();
            // Capped at 20 tries per wanted card, so a pool with fewer distinct singles than n
            // ends with fewer cards instead of looping.
            for (int tries = 0; chosen.size() < n && tries < n * 20; tries++) {
                // Sets in stores today are drawn from about half the time, and their singles also
                // sit in the full list, so they are favoured.
                List<Single> from = !fresh.isEmpty() && random.nextBoolean() ? fresh : any;
                Single pick = from.get(random.nextInt(from.size()));
                // Distinctness is by card and variant together, so two variants of one card may
                // both appear.
                if (!chosen.contains(pick)) chosen.add(pick);
            }
            // Chosen singles beyond the compartment count are dropped.
            for (int i = 0; i < ShowcaseBlockEntity.COMPARTMENTS; i++) {
                List<ItemStack> fill = new ArrayList<>();
                if (i < chosen.size()) {
                    Single c = chosen.get(i);
                    ItemStack card = CardItem.stack(c.card(), c.variant());
                    // Holo and shiny cards are shown one at a time; others may come in pairs.
                    card.setCount(c.card().holo() || c.variant().shiny() ? 1 : 1 + random.nextInt(2));
                    fill.add(card);
                }
                out.add(fill);
            }
        }
        return out;
    }

    private static <T> void shuffle(List<T> list, RandomSource random) {
        // Fisher-Yates driven by RandomSource, so the order depends only on the seed.
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            T t = list.get(i);
            list.set(i, list.get(j));
            list.set(j, t);
        }
    }
}
