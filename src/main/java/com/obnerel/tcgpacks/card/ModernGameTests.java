/*
 * These game tests check that the older sets still open exactly as before, and that the modern set
 * in SET behaves as specified across its packs, prints, binder layout and sealed products.
 * legacyOpen and legacyRank rebuild the earlier draw and reveal order. oldSetsDrawAsBefore
 * compares them, seed by seed, with CardSet.openPack and PackOpening.revealOrder.
 * packStructureIsPlausible opens 10000 seeded packs and tests how often each rarity and print
 * turns up at each pack position against the slot definitions, using key() as the shared map key.
 * Every assertion goes through check, so the first failed condition ends the test, and
 * helper.succeed is reached only when all of them hold.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.open.PackOpening;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Scarlet &amp; Violet and the rules since: Illustration Rare and Double Rare slots and
 * Reverse Holos, in the pack, the binder and the sealed products.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ModernGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "sv3pt5";
    /**
     * Set ids that must draw, seed for seed, the same cards as legacyOpen; each is also required
     * to be non-modern with only unweighted slots.
     */
    private static final List<String> OLD = List.of("base1", "base2", "base3", "base4", "base5", "gym1");

    private ModernGameTests() {}

    /**
     * Does nothing when the condition holds; otherwise the thrown GameTestAssertException fails
     * the running game test with the given message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** Pack opening before the modern slots: a pool per rarity and a chance for a Rare Holo in the rare slot. */
    private static List<CardData> legacyOpen(CardSet set, RandomSource random) {
        // Pools keep the order of set.cards(), so a random index selects the same card here as in
        // any draw that builds its pools in that order.
        Map<Rarity, List<CardData>> byRarity = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            // Card 8 of base1 is left out of every pool, so the legacy draw never yields it;
            // openPack must do the same or the seed comparison fails.
            if (set.id().equals("base1") && c.number() == 8) continue;
            byRarity.computeIfAbsent(c.rarity(), r -> new ArrayList<>()).add(c);
        }
        List<CardData> pulled = new ArrayList<>();
        // Slots are walked in order, each count times, and the random calls happen in a fixed
        // sequence (nextDouble only for RARE slots, then nextInt), which the same-seed comparison
        // depends on.
        for (CardSet.Slot slot : set.slots()) {
            for (int i = 0; i < slot.count(); i++) {
                Rarity rarity = slot.rarity();
                // With a holoChance of 0.25, a nextDouble of 0.1 switches this card to the
                // RARE_HOLO pool, while 0.3 keeps it RARE.
                if (rarity == Rarity.RARE && random.nextDouble() < slot.holoChance()) {
                    rarity = Rarity.RARE_HOLO;
                }
                List<CardData> pool = byRarity.getOrDefault(rarity, List.of());
                // An empty pool skips the card without using the random source, so a pack can come
                // out shorter than the sum of the slot counts.
                if (!pool.isEmpty()) {
                    pulled.add(pool.get(random.nextInt(pool.size())));
                }
            }
        }
        return pulled;
    }

    /** Reveal order before it looked at the print: rarity only. */
    private static int legacyRank(CardData c) {
        // Every rarity above UNCOMMON shares rank 3, and List.sort is stable, so cards with the
        // same rank stay in the order they were pulled.
        return switch (c.rarity()) {
            case ENERGY -> 0;
            case COMMON -> 1;
            case UNCOMMON -> 2;
            default -> 3;
        };
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void oldSetsDrawAsBefore(GameTestHelper helper) {
        for (String id : OLD) {
            CardSet set = CardSets.get(id);
            check(set != null, id + " loaded");
            check(!set.modern(), id + " is not modern");
            for (CardSet.Slot slot : set.slots()) {
                check(!slot.weighted(), id + ": old slots stay unweighted");
            }
            // Each seed gets a fresh RandomSource on both sides, so any difference comes from the
            // drawing logic, not from shared random state.
            for (long seed = 0; seed < 2000; seed++) {
                List<CardData> before = legacyOpen(set, RandomSource.create(seed));
                List<CardSet.Pull> now = set.openPack(RandomSource.create(seed));
                check(now.stream().map(CardSet.Pull::card).toList().equals(before),
                        id + " seed " + seed + " draws differently");
                // A null variant on a pull means the card comes in the print of the pack it was
                // opened from.
                check(now.stream().allMatch(p -> p.variant() == null),
                        id + ": every card in the pack's print");
                List<CardData> sorted = new ArrayList<>(before);
                sorted.sort(Comparator.comparingInt(ModernGameTests::legacyRank));
                check(PackOpening.revealOrder(before).equals(sorted),
                        id + " seed " + seed + " reveals differently");
            }
        }
        // A concrete pack: First Tide, seed 1999.
        List<Integer> pack = CardSets.get("base1").openBooster(RandomSource.create(1999L)).stream()
                .map(CardData::number).toList();
        // One fixed seed pins down both the card numbers and a full pack of 11 cards, in addition
        // to the loop above.
        List<Integer> legacy = legacyOpen(CardSets.get("base1"), RandomSource.create(1999L)).stream()
                .map(CardData::number).toList();
        check(pack.equals(legacy) && pack.size() == 11, "First Tide seed 1999: " + pack + " vs " + legacy);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsModern(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set != null, "151 loaded");
        check(set.modern(), "151 is modern");
        check(set.release().equals(java.time.LocalDate.of(2023, 9, 22)), "released 22.09.2023: " + set.release());
        check(set.cards().size() == 207, "207 cards: " + set.cards().size());
        // Boosters come only in the regular print; cards also as Reverse Holo.
        check(set.variants().equals(List.of(Variant.UNLIMITED)), "only the regular print has boosters: " + set.variants());
        check(set.cardVariants().equals(List.of(Variant.UNLIMITED, Variant.REVERSE)), "card prints " + set.cardVariants());
        check(set.box() == null, "151 had no regular booster box");
        check(set.weight() == null, "modern packs cannot be weighed");

        // Counts cards per rarity; merge adds 1 to an existing count or starts at 1.
        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        int reverse = 0;
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            if (c.has(Variant.REVERSE)) {
                reverse++;
                // Reverse Holos go up to Rare only, and no secret rare has one.
                check(c.rarity().rank() <= Rarity.RARE.rank(), "#" + c.number() + " " + c.rarity() + " as Reverse Holo");
                // Card numbers above 165 are treated as the secret rares and may not carry a
                // Reverse print.
                check(c.number() <= 165, "#" + c.number() + ": no secret rare as Reverse Holo");
                check(!c.prices(Variant.REVERSE).isEmpty(), "#" + c.number() + " Reverse has a price");
            }
        }
        check(count.getOrDefault(Rarity.DOUBLE_RARE, 0) == 12, "12 Double Rares: " + count);
        check(count.getOrDefault(Rarity.ILLUSTRATION_RARE, 0) == 16, "16 Illustration Rares: " + count);
        check(count.getOrDefault(Rarity.ULTRA_RARE, 0) == 16, "16 Ultra Rares: " + count);
        check(count.getOrDefault(Rarity.SPECIAL_ILLUSTRATION_RARE, 0) == 7, "7 SIRs: " + count);
        check(count.getOrDefault(Rarity.HYPER_RARE, 0) == 3, "3 Hyper Rares: " + count);
        check(reverse == 153, "153 cards as Reverse Holo: " + reverse);

        CardData mew = set.card(151);
        check(mew.rarity() == Rarity.DOUBLE_RARE && mew.holo(), "Psylph ex is a foil Double Rare");
        check(set.card(1).variants().equals(List.of(Variant.UNLIMITED, Variant.REVERSE)), "Sproutosaur: normal and Reverse");
        // A negative value from prices().at means the card has no price on that day.
        check(set.card(1).prices().at(java.time.LocalDate.of(2023, 9, 1)) < 0, "no price before release");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void packStructureIsPlausible(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        int packs = 10000;
        List<CardSet.Slot> slots = set.slots();
        int size = slots.stream().mapToInt(CardSet.Slot::count).sum();
        List<Map<String, Integer>> seen = new ArrayList<>();
        // One frequency map per pack position, keyed by key(rarity, variant).
        for (int i = 0; i < size; i++) seen.add(new HashMap<>());
        // The outer generator, seeded with 151, hands each pack its own seed, so the whole run can
        // be repeated exactly.
        RandomSource random = RandomSource.create(151L);
        int hits = 0;
        for (int n = 0; n < packs; n++) {
            // Position i of every pack is assumed to belong to the same slot, since the counts are
            // later matched against slot positions in order.
            List<CardSet.Pull> pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size() + " instead of " + size);
            boolean hit = false;
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                // A Reverse Holo only for a card that has one.
                if (p.variant() == Variant.REVERSE) {
                    check(p.card().has(Variant.REVERSE), "#" + p.card().number() + " has no Reverse Holo");
                }
                // A pack counts as one hit if any of its cards ranks at DOUBLE_RARE or above,
                // however many such cards it holds.
                hit |= p.card().rarity().rank() >= Rarity.DOUBLE_RARE.rank();
                seen.get(i).merge(key(p.card().rarity(), p.variant()), 1, Integer::sum);
            }
            hits += hit ? 1 : 0;
        }
        // Every slot draws exactly as described: plain rarity, or the weighted options by their weight.
        int pos = 0;
        for (CardSet.Slot slot : slots) {
            for (int c = 0; c < slot.count(); c++, pos++) {
                Map<String, Double> want = new HashMap<>();
                if (slot.weighted()) {
                    // Weights are normalised; options weighted 3 and 1 expect 0.75 and 0.25, and
                    // options with the same rarity and print add up under one key.
                    double total = slot.pool().stream().mapToDouble(CardSet.Option::weight).sum();
                    for (CardSet.Option o : slot.pool()) {
                        want.merge(key(o.rarity(), o.variant()), o.weight() / total, Double::sum);
                    }
                } else {
                    // An unweighted slot always gives its rarity in the pack's print, which key()
                    // writes without a variant suffix.
                    want.put(key(slot.rarity(), null), 1.0);
                }
                for (var w : want.entrySet()) {
                    double p = w.getValue();
                    double got = (double) seen.get(pos).getOrDefault(w.getKey(), 0) / packs;
                    // About 4.5 standard deviations of a binomial proportion plus a small floor;
                    // for p = 0.25 over 10000 packs, 4.5 * sqrt(0.1875 / 10000) + 0.002 ≈ 0.0215,
                    // and for p = 1 only 0.002.
                    double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
                    check(Math.abs(got - p) <= tolerance,
                            "card " + (pos + 1) + " " + w.getKey() + ": " + got + " instead of " + p);
                }
                // The reverse check: any rarity and print seen at a position but absent from its
                // expected set fails the test.
                for (String k : seen.get(pos).keySet()) {
                    check(want.containsKey(k), "card " + (pos + 1) + ": unexpected " + k);
                }
            }
        }
        // The share of packs with at least one hit must fall strictly between 20% and 45%.
        double hitRate = (double) hits / packs;
        check(hitRate > 0.20 && hitRate < 0.45, "a hit (Double Rare or better) in " + hitRate + " of the packs");
        helper.succeed();
    }

    private static String key(Rarity rarity, Variant variant) {
        // A null variant gives the bare rarity key, and otherwise "/" plus the variant id is
        // appended, so a pull with a print and one without never share a key.
        return rarity.key() + (variant == null ? "" : "/" + variant.id());
    }

    @GameTest(template = TEMPLATE)
    public static void packHandsOutReverseHolos(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        for (long seed = 0; seed < 200; seed++) {
            // Each seed gives a different pack stack, while the pulls are always resolved with
            // seed 0, so every one of the 200 packs must contain a Reverse pull.
            ItemStack pack = BoosterPackItem.stack(set, seed);
            List<CardSet.Pull> pulls = BoosterPackItem.pulls(pack, RandomSource.create(0L));
            check(pulls.stream().anyMatch(pull -> pull.variant() == Variant.REVERSE), "seed " + seed + ": a Reverse Holo");
            // The best card of the pack is turned last, whatever its print.
            List<CardSet.Pull> order = PackOpening.revealPulls(pulls);
            // The rank of the last revealed pull has to be the maximum over the whole pack.
            int last = PackOpening.rank(order.get(order.size() - 1));
            check(order.stream().allMatch(pull -> PackOpening.rank(pull) <= last), "seed " + seed + ": best card last");
            // Each pull becomes a card item in the same print.
            for (CardSet.Pull p : pulls) {
                // variantIn resolves the pull's print against the pack's own print; a pull with no
                // variant is expected to become an UNLIMITED card item.
                ItemStack card = CardItem.stack(p.card(), p.variantIn(BoosterPackItem.variantOf(pack)));
                check(CardItem.variantOf(card) == (p.variant() == null ? Variant.UNLIMITED : p.variant()),
                        "card keeps its print");
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void reverseInTheBinder(GameTestHelper helper) {
        List<BinderLayout.Place> grand = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        List<BinderLayout.Place> master = BinderLayout.of(BinderMode.MASTER, SET);
        // Master keeps one sleeve per card of the set.
        check(master.size() == 207, "Master: 207 sleeves, was " + master.size());
        // setSize counts only the set's own sleeves, while the list from BinderLayout.of also
        // contains the promos that follow them.
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, SET) == 360, "Grandmaster: 360 sleeves of the set, was "
                + BinderLayout.setSize(BinderMode.GRANDMASTER, SET));
        // The set's 360 sleeves plus 8 promos.
        check(grand.size() == 368, "and 8 promos behind them, was " + grand.size());
        // Sproutosaur: first its normal sleeve, then behind it the Reverse Holo.
        check(grand.get(0).variant() == Variant.UNLIMITED
                && grand.get(1).variant() == Variant.REVERSE && grand.get(1).card().number() == 1,
                "Sproutosaur, then its Reverse Holo");
        // A CardRef without a variant id stands for the normal print, which takes slot 0 in the
        // Grandmaster layout.
        CardRef reverse = new CardRef(SET, 1, Variant.REVERSE.id());
        CardRef normal = new CardRef(SET, 1);
        check(BinderLayout.slotOf(grand, reverse) == 1 && BinderLayout.slotOf(grand, normal) == 0, "each print its sleeve");
        // Master has to take the Reverse Holo in Sproutosaur's space: one card number per space.
        check(BinderLayout.slotOf(master, reverse) == 0, "Master takes the Reverse Holo in Sproutosaur's sleeve");
        // Psylph ex has no Reverse Holo, so it has no sleeve for one.
        check(BinderLayout.slotOf(grand, new CardRef(SET, 151, Variant.REVERSE.id())) < 0, "no Reverse Psylph ex");
        // Older sets keep their layout.
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, "base1") == 306, "First Tide Grandmaster unchanged");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void modernProductsOpen(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set.products().size() >= 5, "151 products: " + set.products().size());
        boolean etb = false;
        boolean bundle = false;
        for (SealedProduct p : set.products()) {
            for (SealedProduct.BoosterEntry b : p.boosters()) {
                check(b.set().equals(SET) && b.variant() == Variant.UNLIMITED, p.id() + ": 151 boosters");
            }
            if ("etb".equals(p.kind())) {
                etb = true;
                // An ETB whose id ends in critter_center must hold 11 boosters, and every other
                // ETB 9.
                check(p.boosterCount() == (p.id().endsWith("critter_center") ? 11 : 9),
                        p.id() + ": " + p.boosterCount() + " boosters");
                check(p.cardCount() >= 1, p.id() + ": with its promo");
            }
            if ("booster_bundle".equals(p.kind())) {
                bundle = true;
                check(p.boosterCount() == 6 && p.cardCount() == 0, p.id() + ": 6 boosters, no promo");
            }
            // Different seeds for building the stack and for opening it; the counts checked below
            // must hold regardless.
            ItemStack stack = SealedProductItem.stack(p, RandomSource.create(3L));
            List<ItemStack> got = SealedProductItem.contents(stack, RandomSource.create(4L));
            int boosters = 0;
            int cards = 0;
            for (ItemStack s : got) {
                // Each booster stack counts once, while card stacks add their item count.
                if (BoosterPackItem.setOf(s) != null) boosters++;
                else if (CardItem.refOf(s) != null) cards += s.getCount();
            }
            check(boosters == p.boosterCount() && cards == p.cardCount(),
                    p.id() + ": " + boosters + " boosters, " + cards + " cards");
            // A product needs a positive price on the very first day of its price range.
            check(p.prices().at(p.from()) > 0, p.id() + " has a price from its first day");
        }
        check(etb && bundle, "151 has an ETB and a Booster Bundle");
        // CL Obsidian Star Promos: a modern set without boosters.
        CardSet promos = CardSets.get("svp");
        // A set can be modern and still have no boosters.
        check(promos != null && !promos.hasBoosters() && promos.modern(), "CL Obsidian Star Promos: a set without boosters");
        helper.succeed();
    }
}
