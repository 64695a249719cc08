/*
 * Game tests, registered under the "tcgpacks" namespace, check the LOB booster set and the SDY and
 * SDK starter decks as loaded through CardSets. Each test reads set data, prices or item stacks
 * and passes them through check, which stops the test at the first failed condition. Each test
 * calls helper.succeed() as its last step. The tests share only the constants and the two helpers;
 * every random source is created with a fixed seed, so repeated runs roll the same values.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.ConditionRoll;
import com.obnerel.tcgpacks.grading.GradePrices;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Legend of Blue Eyes White Dragon (LOB) and the two starter decks SDY and SDK: the set file,
 * the dated prints and their trading periods, the pack odds over a large sample, the display
 * and the case, binders, grading and the starter decks.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class LegendOfBlueEyesGameTests {

    /**
     * Structure the tests run in; with PrefixGameTestTemplate(false) the name is used as written
     * instead of being prefixed with the class name.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "duel_lob";
    /** Packs in the odds sample. */
    private static final int PACKS = 20_000;

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private LegendOfBlueEyesGameTests() {}

    /**
     * A thrown GameTestAssertException marks the running test failed with this message, so no code
     * after a failed check runs.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * The lookup is checked first, so callers get a non-null set or the test has already failed.
     */
    private static CardSet set(String id) {
        CardSet set = CardSets.get(id);
        check(set != null, id + " loaded");
        return set;
    }

    /** The set file: flags, release day, the 126 cards with their printed numbers, rarities and
     *  prices in both prints. */
    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        // An English duel set that is neither sport, critters nor modern.
        CardSet set = set(SET);
        check(set.duel() && !set.sport() && !set.critters() && set.english() && !set.modern(),
                "an English duel set");
        check(set.release().equals(LocalDate.of(2002, 3, 8)),
                "released 08.03.2002: " + set.release());
        // The rarity tally below sums to 82+22+10+10+2 = 126, so it must agree with this count.
        check(set.cards().size() == 126, "126 cards, not " + set.cards().size());

        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            counts.merge(c.rarity(), 1, Integer::sum);
            check(c.duel() != null, "#" + c.number() + " has duel data");
            // %03d pads to three digits, so card 5 expects "LOB-005" and card 126 expects
            // "LOB-000" rather than "LOB-126".
            String printed = String.format("LOB-%03d", c.number() == 126 ? 0 : c.number());
            check(printed.equals(c.printedNumber()),
                    "#" + c.number() + " printed " + printed + ", got " + c.printedNumber());
            // Every card exists in both editions, each priced from its print's release.
            check(c.has(Variant.FIRST_EDITION) && c.has(Variant.UNLIMITED),
                    "#" + c.number() + ": 1st Edition and Unlimited");
            // Queried on the set's release, which equals the 1st Edition start checked in
            // printsAndTradingPeriods.
            check(c.prices(Variant.FIRST_EDITION).at(set.release()) > 0,
                    "#" + c.number() + " 1st Edition priced from release");
            // The no-argument prices() is queried on the Unlimited print's start day, 03.05.2002,
            // as checked in printsAndTradingPeriods.
            check(c.prices().at(LocalDate.of(2002, 5, 3)) > 0,
                    "#" + c.number() + " Unlimited priced from its release");
        }
        // Map equality needs exactly these five rarities with these counts, so any other rarity in
        // the set fails the check.
        check(counts.equals(Map.of(Rarity.COMMON, 82, Rarity.RARE, 22, Rarity.SUPER_RARE, 10,
                Rarity.ULTRA_RARE, 10, Rarity.RARE_SECRET, 2)),
                "82/22/10/10/2 by rarity: " + counts);
        // Card 126 is the one printed as 000.
        check(set.card(126).rarity() == Rarity.RARE_SECRET,
                "the card printed 000 is a Secret Rare");
        // List equality is order-sensitive, so 1st Edition must be listed before Unlimited.
        check(set.variants().equals(List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)),
                "prints: " + set.variants());
        helper.succeed();
    }

    /**
     * The rare-slot odds, rolled on {@link CardSet#openBooster} over {@value #PACKS} packs and
     * compared to the expected counts within 5 sigma.
     */
    @GameTest(template = TEMPLATE)
    public static void packsMatchTheOdds(GameTestHelper helper) {
        CardSet set = set(SET);
        // A fixed seed makes the 20,000-pack sample identical on every run.
        RandomSource random = RandomSource.create(2002);
        Map<Rarity, Integer> hits = new EnumMap<>(Rarity.class);
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = set.openBooster(random);
            check(pack.size() == 9, "9 cards, not " + pack.size());
            int commons = 0;
            // The first eight positions must all be commons, which fixes the layout to eight
            // commons followed by one rare slot.
            for (int k = 0; k < 8; k++) commons += pack.get(k).rarity() == Rarity.COMMON ? 1 : 0;
            check(commons == 8, "pack " + i + ": 8 commons first");
            Rarity slot = pack.get(8).rarity();
            check(slot != Rarity.COMMON, "pack " + i + ": the rare slot holds no common");
            hits.merge(slot, 1, Integer::sum);
        }
        // Weights are per 30 packs and sum to 21.75 + 5 + 2.5 + 0.75 = 30, so the four shares sum
        // to 1.
        Map<Rarity, Double> odds = Map.of(
                Rarity.RARE, 21.75 / 30.0,
                Rarity.SUPER_RARE, 5 / 30.0,
                Rarity.ULTRA_RARE, 2.5 / 30.0,
                Rarity.RARE_SECRET, 0.75 / 30.0);
        for (var e : odds.entrySet()) {
            // For example, Rare expects 20000 × 21.75 / 30 = 14500 and Secret Rare expects 20000 ×
            // 0.75 / 30 = 500.
            double want = PACKS * e.getValue();
            int got = hits.getOrDefault(e.getKey(), 0);
            // The bound is 5 × √want, about 602 for Rare and about 112 for Secret Rare; √want is
            // never smaller than the binomial deviation √(want·(1−p)).
            check(Math.abs(got - want) < 5 * Math.sqrt(want),
                    e.getKey() + ": " + got + " of " + PACKS + ", want " + want);
        }
        // A rarity with no hits has no key in hits, so this also requires each of the four to
        // appear at least once, and no other rarity.
        check(hits.keySet().equals(odds.keySet()),
                "only the four rare-slot rarities: " + hits.keySet());
        helper.succeed();
    }

    /** The two prints and their trading periods: which print the shop sells when, and that
     *  1st Edition packs and cards keep their print. */
    @GameTest(template = TEMPLATE)
    public static void printsAndTradingPeriods(GameTestHelper helper) {
        CardSet set = set(SET);
        // Each print carries its own sale window, from and until.
        CardSet.Print first = set.print(Variant.FIRST_EDITION);
        CardSet.Print unlimited = set.print(Variant.UNLIMITED);
        check(first.from().equals(LocalDate.of(2002, 3, 8))
                        && first.until().equals(LocalDate.of(2002, 6, 30)),
                "1st Edition 08.03.-30.06.2002: " + first.from() + " - " + first.until());
        check(unlimited.from().equals(LocalDate.of(2002, 5, 3))
                        && unlimited.until().equals(LocalDate.of(2003, 10, 14)),
                "Unlimited 03.05.2002-14.10.2003: " + unlimited.from() + " - " + unlimited.until());

        // Only the duel counter sells it.
        check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, set)
                        && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set)
                        && !ShopTrade.sells(TcgShopBlock.Counter.SPORT, set),
                "duel distributor only");

        // March 2002: 1st Edition on the shelf, Unlimited not yet for sale.
        LocalDate march = LocalDate.of(2002, 3, 20);
        // The tests read a negative price as "not on sale" and a positive one as "for sale".
        check(ShopTrade.boosterPrice(march, set, Variant.FIRST_EDITION, false) > 0,
                "1st Edition in March 2002");
        // 20.03.2002 is before the Unlimited start of 03.05.2002.
        check(ShopTrade.boosterPrice(march, set, Variant.UNLIMITED, false) < 0,
                "no Unlimited before May 2002");
        // 01.08.2002 is after the 1st Edition end of 30.06.2002.
        check(ShopTrade.boosterPrice(LocalDate.of(2002, 8, 1), set, Variant.FIRST_EDITION, false) < 0,
                "1st Edition gone in August");
        check(ShopTrade.boxPrice(LocalDate.of(2003, 6, 1), set, Variant.UNLIMITED, false) > 0,
                "Unlimited display in 2003");
        // 01.11.2003 is after the Unlimited end of 14.10.2003.
        check(ShopTrade.boxPrice(LocalDate.of(2003, 11, 1), set, Variant.UNLIMITED, false) < 0,
                "nothing after the run");
        check(Market.boosterPrice(march, set, Variant.FIRST_EDITION) > 0, "a shelf price on release");

        // A 1st Edition pack gives 1st Edition cards.
        ItemStack pack = BoosterPackItem.stack(set, Variant.FIRST_EDITION, RandomSource.create(3));
        // Pulls are rolled with a seed separate from the one that made the stack.
        for (CardSet.Pull p : BoosterPackItem.pulls(pack, RandomSource.create(4))) {
            // Each pull's variant is resolved against the pack's own variant, which must give 1st
            // Edition for every pull.
            check(p.variantIn(BoosterPackItem.variantOf(pack)) == Variant.FIRST_EDITION,
                    "a 1st Edition booster gives 1st Edition cards: "
                            + p.variantIn(BoosterPackItem.variantOf(pack)));
        }

        // Today a 1st Edition #1 is worth more than an Unlimited one.
        LocalDate now = LocalDate.of(2026, 9, 1);
        // Card 1, priced in both prints long after both sale windows have closed.
        CardData title = set.card(1);
        check(Market.cardPrice(now, title, Variant.FIRST_EDITION)
                        > Market.cardPrice(now, title, Variant.UNLIMITED),
                "1st Edition #1 worth more today");
        helper.succeed();
    }

    /** The display of 24 packs, and the case of twelve displays in each print: its price and
     *  what it opens into. */
    @GameTest(template = TEMPLATE)
    public static void displayAndCase(GameTestHelper helper) {
        CardSet set = set(SET);

        // A display holds 24 different packs, six or seven of them foil.
        check(set.box() != null && set.box().packs() == 24, "24 boosters a display");
        // Twelve seeds give twelve independently checked displays.
        for (long seed = 1; seed <= 12; seed += 1) {
            List<Long> packs = set.boxPacks(seed);
            // Converting to a HashSet removes duplicates, so a size of 24 means no pack seed
            // repeats.
            check(packs.size() == 24 && new HashSet<>(packs).size() == 24,
                    "24 different packs");
            int foil = 0;
            // Whether a pack is foil is decided from its pack seed alone.
            for (long p : packs) foil += set.holoPack(p) ? 1 : 0;
            check(foil == 6 || foil == 7, "display " + seed + ": 6 or 7 foil packs, got " + foil);
        }

        for (Variant v : List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)) {
            // Looks up "duel_lob_case_1st" or "duel_lob_case_unlimited".
            SealedProduct c = CardSets.product("duel_lob_case_"
                    + (v == Variant.UNLIMITED ? "unlimited" : "1st"));
            check(c != null && "case".equals(c.kind()) && c.boxCount() == 12,
                    v.id() + ": a case of 12 displays");
            // Five days after the print's start: 13.03.2002 for 1st Edition and 08.05.2002 for
            // Unlimited, both inside their windows.
            LocalDate day = set.print(v).from().plusDays(5);
            long box = Market.boxPrice(day, set, v);
            // 12L × box is long arithmetic, then the ×1.15 step is done in double and rounded; a
            // display at 10000 would give a case at round(138000.0) = 138000.
            check(box > 0 && Market.productPrice(day, c) == Math.round(12L * box * 1.15),
                    c.id() + ": 12 displays + 15 %");
            check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, c.set()),
                    c.id() + " at the duel distributor");

            // The stack and its opening use separate fixed seeds.
            List<ItemStack> got = SealedProductItem.contents(
                    SealedProductItem.stack(c, RandomSource.create(5)), RandomSource.create(6));
            Set<Long> seeds = new HashSet<>();
            for (ItemStack s : got) {
                check(BoosterBoxItem.setOf(s) == set && BoosterPackItem.variantOf(s) == v,
                        c.id() + ": " + s);
                // Each opened display carries its own BOOSTER_SEED component; duplicates collapse
                // in the set.
                seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
            }
            // Twelve stacks with twelve distinct seeds means no two displays in the case open
            // identically.
            check(got.size() == 12 && seeds.size() == 12,
                    c.id() + ": twelve displays with twelve seeds");
        }
        helper.succeed();
    }

    /** Binder sizes: Master holds the 126 cards, Grandmaster both prints of them; the starter
     *  decks hold 50 each. */
    @GameTest(template = TEMPLATE)
    public static void bindersHoldTheSet(GameTestHelper helper) {
        check(BinderLayout.size(BinderMode.MASTER, SET) == 126,
                "Master 126: " + BinderLayout.size(BinderMode.MASTER, SET));
        // Grandmaster counts each card once per print: 2 × 126 = 252.
        check(BinderLayout.size(BinderMode.GRANDMASTER, SET) == 252,
                "Grandmaster 2 x 126: " + BinderLayout.size(BinderMode.GRANDMASTER, SET));
        check(BinderLayout.size(BinderMode.MASTER, "duel_sdy") == 50
                && BinderLayout.size(BinderMode.MASTER, "duel_sdk") == 50,
                "starter decks 50 each");
        helper.succeed();
    }

    /** An Ultra Rare of the set can be graded, and the slab has a value. */
    @GameTest(template = TEMPLATE)
    public static void ultraRareCanBeGraded(GameTestHelper helper) {
        CardSet set = set(SET);
        // Takes the first Ultra Rare in the set's card order; orElseThrow fails the test if the
        // set has none.
        CardData ultra = set.cards().stream()
                .filter(c -> c.rarity() == Rarity.ULTRA_RARE).findFirst().orElseThrow();

        LocalDate day = LocalDate.of(2005, 1, 1);
        Condition c = ConditionRoll.roll(77, true, true);
        Slab slab = Grader.grade(CardRef.of(ultra), c, day);
        // The null check short-circuits before grade() is read; grades run from 2 to 20.
        check(slab != null && slab.grade() >= 2
                && slab.grade() <= 20, "a grade: " + slab);

        // The slab is wrapped in an item, and the value is read back from that stack.
        ItemStack graded = GradedCardItem.stack(slab);
        check(graded.getItem() instanceof GradedCardItem
                && graded.get(ModComponents.SLAB.get()) != null, "a slab item");
        check(CardValue.of(day, graded) > 0, "the slab has a value");

        // A 10 is worth more than the raw card, and more than a 7.
        long raw = Market.cardPrice(day, ultra, Variant.UNLIMITED);
        // Grade 20 is the "10" and grade 14 the "7" in the comment above, so stored grades are
        // twice the named ones.
        check(GradePrices.slab(day, ultra, Variant.UNLIMITED, 20, false) > raw,
                "a 10 is worth more than the raw card");
        check(GradePrices.slab(day, ultra, Variant.UNLIMITED, 20, false)
                        > GradePrices.slab(day, ultra, Variant.UNLIMITED, 14, false),
                "10 above 7");

        // A card stack refers to its set.
        ItemStack card = CardItem.stack(ultra, Variant.FIRST_EDITION);
        check(CardItem.refOf(card) != null && SET.equals(CardItem.refOf(card).set()),
                "a card stack of the set");
        helper.succeed();
    }

    /** The two starter decks in both prints: 50 cards each, sold from their print's release at
     *  9.99 $, opening into cards 1-50 once each in the deck's print. */
    @GameTest(template = TEMPLATE)
    public static void starterDecksHoldTheirCards(GameTestHelper helper) {
        for (String id : List.of("duel_sdy", "duel_sdk")) {
            CardSet set = set(id);
            // A starter set has no boosters and 50 cards.
            check(set.duel() && !set.hasBoosters() && set.cards().size() == 50,
                    id + ": 50 cards, no boosters");
            check(set.release().equals(LocalDate.of(2002, 3, 29)),
                    id + ": released 29.03.2002");
            for (Variant v : List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)) {
                // The Unlimited deck's id has no suffix.
                SealedProduct deck = CardSets.product(id + "_deck"
                        + (v == Variant.FIRST_EDITION ? "_1st" : ""));
                check(deck != null && "starter".equals(deck.kind())
                                && deck.set() == set, id + " " + v.id() + ": a starter deck");
                // The deck's sale start must be the same day as its print's start.
                check(deck.from().equals(set.print(v).from()),
                        deck.id() + ": sold from its print's release");
                // 9.99 $ on the day the deck reached the shelves.
                check(Market.productPrice(deck.from(), deck) == 999,
                        deck.id() + ": 9.99 $ on release, got "
                                + Market.productPrice(deck.from(), deck));

                // Every card once, and only this print's.
                Map<Integer, Integer> got = new HashMap<>();
                // The stack and its opening use separate fixed seeds.
                List<ItemStack> contents = SealedProductItem.contents(
                        SealedProductItem.stack(deck, RandomSource.create(1)), RandomSource.create(2));
                for (ItemStack s : contents) {
                    CardRef ref = CardItem.refOf(s);
                    // Every stack must reference this deck's set and resolve to the deck's print.
                    check(ref != null && id.equals(ref.set())
                                    && ref.variantOrUnlimited() == v,
                            deck.id() + ": only its cards in its print: " + s);
                    // Counts are added per stack size, so a stack of two, or a card split across
                    // stacks, totals above 1 and fails below.
                    got.merge(ref.number(), s.getCount(), Integer::sum);
                }
                // Fifty keys, all in 1-50, each with a total of 1, means every number from 1 to 50
                // appears exactly once.
                check(got.size() == 50
                                && got.values().stream().allMatch(n -> n == 1)
                                && got.keySet().stream().allMatch(n -> n >= 1 && n <= 50),
                        deck.id() + ": cards 1-50 once each: " + got);

                // The deck's declared counts must match what it opened into.
                check(deck.cardCount() == 50 && deck.boosterCount() == 0,
                        deck.id() + ": 50 cards, no boosters");
            }
            // Card 1's printed number must start with its deck's code, "SDY-" or "SDK-".
            check(set.card(1).printedNumber().startsWith(
                    id.equals("duel_sdy") ? "SDY-" : "SDK-"), id + ": printed code");
        }
        helper.succeed();
    }
}
