/*
 * Game tests that load the duel_mrl card set and check it end to end: the set file, booster
 * contents against the rarity odds, print windows with shop and market prices, sealed displays and
 * cases, binder sizes and grading. Each test fetches the set through set, runs its assertions
 * through check, and calls helper.succeed only after every check has passed. The first failed
 * check throws, so the framework reports that message and skips the rest of the test. The tests
 * share no mutable state, and every RandomSource is created from a fixed seed, so each run sees
 * the same packs and contents.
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
 * Game tests for the Magic Ruler set (duel_mrl): the set file, booster odds,
 * print periods, sealed products, binders and grading.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class MagicRulerGameTests {
    /**
     * Every test names this structure template, and with PrefixGameTestTemplate(false) the name is
     * used as given, without the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Also the prefix of the sealed product ids built in displayAndCase, such as
     * duel_mrl_case_1st.
     */
    private static final String SET = "duel_mrl";

    /** First day and last day of the 1st Edition and Unlimited prints. */
    static final LocalDate FIRST_FROM = LocalDate.of(2002, 9, 16);
    static final LocalDate FIRST_UNTIL = LocalDate.of(2003, 5, 31);
    /**
     * Unlimited starts 18 days after 1st Edition (16 September to 4 October), so the two windows
     * overlap until FIRST_UNTIL.
     */
    static final LocalDate UNLIMITED_FROM = LocalDate.of(2002, 10, 4);
    static final LocalDate UNLIMITED_UNTIL = LocalDate.of(2003, 10, 14);

    /** Boosters opened to check the rare-slot odds. */
    private static final int PACKS = 20_000;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private MagicRulerGameTests() {}

    /**
     * Turns a false condition into a GameTestAssertException carrying the message, which fails the
     * test at that point.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Fails the test if CardSets.get returns null, so callers can use the result without a null
     * check.
     */
    private static CardSet set(String id) {
        CardSet set = CardSets.get(id);
        check(set != null, id + " loaded");
        return set;
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set(SET);
        check(set.duel() && !set.sport() && !set.critters() && set.english()
                && !set.modern(), "an English duel set");
        check(set.release().equals(FIRST_FROM), "released " + FIRST_FROM + ": " + set.release());
        // The count must match the sum of the rarity counts checked below: 65 + 17 + 10 + 10 + 2 =
        // 104.
        check(set.cards().size() == 104, "104 cards, not " + set.cards().size());
        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            // Counts cards per rarity; a rarity absent from the set never gets a key.
            counts.merge(c.rarity(), 1, Integer::sum);
            check(c.duel() != null, "#" + c.number() + " has duel data");
            // printed numbers run 001-103; position 104 holds the card printed 000
            String printed = String.format("MRL-%03d", c.number() == 104 ? 0 : c.number());
            check(printed.equals(c.printedNumber()), "#" + c.number() + " printed "
                    + printed + ", got " + c.printedNumber());
            // both runs exist and were priced from their own first day
            check(c.has(Variant.FIRST_EDITION) && c.has(Variant.UNLIMITED),
                    "#" + c.number() + ": 1st Edition and Unlimited");
            check(c.prices(Variant.FIRST_EDITION).at(FIRST_FROM) > 0,
                    "#" + c.number() + " 1st Edition priced from release");
            check(c.prices().at(UNLIMITED_FROM) > 0, "#" + c.number()
                    + " Unlimited priced from its release");
        }
        // Map equality compares entries only, so the EnumMap matches the immutable map when every
        // rarity and count agree and no other rarity was counted.
        check(counts.equals(Map.of(Rarity.COMMON, 65, Rarity.RARE, 17,
                        Rarity.SUPER_RARE, 10, Rarity.ULTRA_RARE, 10,
                        Rarity.RARE_SECRET, 2)),
                "65/17/10/10/2 by rarity: " + counts);
        // set.card looks up by position, so 104 is the card printed 000.
        check(set.card(104).rarity() == Rarity.RARE_SECRET, "the card printed 000 is a Secret Rare");
        // 1st Edition listed before Unlimited
        check(set.variants().equals(List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)),
                "prints: " + set.variants());
        // Checks list order only: the new set's index must come after duel_mrd's.
        check(CardSets.ids().indexOf(SET) > CardSets.ids().indexOf("duel_mrd"),
                "appended behind duel_mrd");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void packsMatchTheOdds(GameTestHelper helper) {
        CardSet set = set(SET);
        // The fixed seed makes the hit counts identical on every run, so the statistical bounds
        // below never fail at random.
        RandomSource random = RandomSource.create(2002);
        Map<Rarity, Integer> hits = new EnumMap<>(Rarity.class);
        // Distinct common numbers seen across all packs; reaching 65 shows that even short-printed
        // commons can be drawn.
        Set<Integer> commonsSeen = new HashSet<>();
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = set.openBooster(random);
            check(pack.size() == 9, "9 cards, not " + pack.size());
            // 8 commons, then the rare slot: commons must never reach the rare slot
            for (int k = 0; k < 8; k++) {
                check(pack.get(k).rarity() == Rarity.COMMON, "pack " + i + ": 8 commons first");
                commonsSeen.add(pack.get(k).number());
            }
            // Index 8 is the ninth card, the single rare slot.
            Rarity slot = pack.get(8).rarity();
            check(slot != Rarity.COMMON, "pack " + i + ": the rare slot holds no common");
            hits.merge(slot, 1, Integer::sum);
        }
        check(commonsSeen.size() == 65, "every common turns up (short prints included): " + commonsSeen.size());
        // expected share of each rarity in the rare slot; hits must lie within five standard deviations
        Map<Rarity, Double> odds = Map.of(
                Rarity.RARE, 0.725,
                Rarity.SUPER_RARE, 1.0 / 6.0,
                Rarity.ULTRA_RARE, 1.0 / 12.0,
                Rarity.RARE_SECRET, 0.025);
        // The four shares add up to 1 (0.725 + 1/6 + 1/12 + 0.025), so every rare slot falls into
        // one of them.
        for (var e : odds.entrySet()) {
            double want = PACKS * e.getValue();
            int got = hits.getOrDefault(e.getKey(), 0);
            // The bound is five times the square root of the expected count: for Rare, 20,000 ×
            // 0.725 = 14,500 and the tolerance is about 602; for Secret Rare, 500 ± about 112.
            check(Math.abs(got - want) < 5 * Math.sqrt(want),
                    e.getKey() + ": " + got + " of " + PACKS + ", want " + want);
        }
        // Fails if any other rarity, such as a common, ever took the rare slot.
        check(hits.keySet().equals(odds.keySet()), "only the four rare-slot rarities: " + hits.keySet());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void printsAndTradingPeriods(GameTestHelper helper) {
        CardSet set = set(SET);
        var first = set.print(Variant.FIRST_EDITION);
        var unlimited = set.print(Variant.UNLIMITED);
        check(first.from().equals(FIRST_FROM) && first.until().equals(FIRST_UNTIL),
                "1st Edition " + FIRST_FROM + " - " + FIRST_UNTIL + ": " + first.from() + " - " + first.until());
        check(unlimited.from().equals(UNLIMITED_FROM) && unlimited.until().equals(UNLIMITED_UNTIL),
                "Unlimited " + UNLIMITED_FROM + " - " + UNLIMITED_UNTIL + ": " + unlimited.from() + " - "
                        + unlimited.until());
        // duel distributor only
        check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, set) && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set)
                && !ShopTrade.sells(TcgShopBlock.Counter.SPORT, set), "duel distributor only");
        // A negative price is read here as not on sale, so these checks probe the edges of each
        // print window.
        check(ShopTrade.boosterPrice(FIRST_FROM.minusDays(1), set, Variant.FIRST_EDITION, false) < 0,
                "nothing before release");
        check(ShopTrade.boosterPrice(FIRST_FROM.plusDays(10), set, Variant.FIRST_EDITION, false) > 0,
                "1st Edition right after release");
        check(ShopTrade.boosterPrice(UNLIMITED_FROM.minusDays(1), set, Variant.UNLIMITED, false) < 0,
                "no Unlimited before " + UNLIMITED_FROM);
        // Five days past FIRST_UNTIL lies outside the 1st Edition window.
        check(ShopTrade.boosterPrice(FIRST_UNTIL.plusDays(5), set, Variant.FIRST_EDITION, false) < 0,
                "1st Edition gone later");
        // 1 June 2003 falls after the 1st Edition run ends on 31 May but inside the Unlimited
        // window.
        check(ShopTrade.boxPrice(LocalDate.of(2003, 6, 1), set, Variant.UNLIMITED, false) > 0,
                "Unlimited display in 2003");
        check(ShopTrade.boxPrice(UNLIMITED_UNTIL.plusDays(20), set, Variant.UNLIMITED, false) < 0,
                "nothing after the run");
        // Market prices are whole cents, so 299 is the 2.99 $ named in the message.
        check(Market.boosterPrice(FIRST_FROM, set, Variant.FIRST_EDITION) == 299,
                "2.99 $ on release, got " + Market.boosterPrice(FIRST_FROM, set, Variant.FIRST_EDITION));
        // a stack carries its print, and BoosterPackItem.pulls reads it back --
        // a 1st Edition booster must never give up an Unlimited card
        ItemStack pack = BoosterPackItem.stack(set, Variant.FIRST_EDITION,
                RandomSource.create(3));
        // variantIn is given the print stored on the stack, so every pull must resolve to 1st
        // Edition.
        for (var p : BoosterPackItem.pulls(pack, RandomSource.create(4)))
            check(p.variantIn(BoosterPackItem.variantOf(pack)) == Variant.FIRST_EDITION,
                    "a 1st Edition booster gives 1st Edition cards: "
                    + p.variantIn(BoosterPackItem.variantOf(pack)));
        // vintage: first edition dominates later prints
        LocalDate now = LocalDate.of(2026, 9, 1);
        for (CardData c : set.cards()) {
            // Only the ten Ultra Rares are compared.
            if (c.rarity() != Rarity.ULTRA_RARE) continue;
            check(Market.cardPrice(now, c, Variant.FIRST_EDITION)
                            > Market.cardPrice(now, c, Variant.UNLIMITED),
                    "#" + c.number() + ": 1st Edition Ultra Rare worth more today");
        }
        // sealed Magic Ruler is a collector's piece now
        check(Market.boxPrice(now, set, Variant.FIRST_EDITION)
                > 50 * Market.boxPrice(FIRST_FROM, set, Variant.FIRST_EDITION),
                "1st Edition display a collectors' piece today");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void displayAndCase(GameTestHelper helper) {
        CardSet set = set(SET);
        check(set.box() != null && set.box().packs() == 24, "24 boosters a display");
        // Each seed builds one display; twelve seeds give twelve independent checks of the foil
        // count.
        for (long seed = 1; seed <= 12; seed++) {
            List<Long> packs = set.boxPacks(seed);
            // Copying the seeds into a HashSet exposes duplicates: fewer than 24 distinct values
            // means two packs share a seed.
            check(packs.size() == 24 && new HashSet<>(packs).size() == 24, "24 different packs");
            int foil = 0;
            for (long p : packs) foil += set.holoPack(p) ? 1 : 0;
            // a display holds 6 or 7 foil packs
            check(foil == 6 || foil == 7, "display " + seed + ": 6 or 7 foil packs, got " + foil);
        }
        // 12 displays a case, priced at 12 displays plus 15 %, one case file per booster print
        for (Variant v : List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)) {
            // Gives ids duel_mrl_case_1st and duel_mrl_case_unlimited.
            SealedProduct c = CardSets.product(SET + "_case_"
                    + (v == Variant.UNLIMITED ? "unlimited" : "1st"));
            check(c != null && "case".equals(c.kind()) && c.boxCount() == 12, v.id() + ": a case of 12 displays");
            // Five days after the print starts lies inside its window, so prices there are
            // positive.
            LocalDate day = set.print(v).from().plusDays(5);
            long box = Market.boxPrice(day, set, v);
            // The case price must equal the rounded 12 × box × 1.15: a display at 8000 cents gives
            // 110,400.
            check(box > 0 && Market.productPrice(day, c) == Math.round(12 * box * 1.15),
                    c.id() + ": 12 displays + 15 %");
            check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, c.set()), c.id() + " at the duel distributor");
            // Separate seeds create the case stack and then unpack it into displays.
            List<ItemStack> got = SealedProductItem.contents(SealedProductItem.stack(c, RandomSource.create(5)),
                    RandomSource.create(6));
            Set<Long> seeds = new HashSet<>();
            for (ItemStack s : got) {
                check(BoosterBoxItem.setOf(s) == set && BoosterPackItem.variantOf(s) == v,
                        c.id() + ": " + s);
                seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
            }
            // Twelve distinct BOOSTER_SEED values show that each display in the case was seeded on
            // its own.
            check(got.size() == 12 && seeds.size() == 12, c.id() + ": twelve displays with twelve seeds");
            // the 36-pack big display costs more than the 24-pack display
            SealedProduct big = CardSets.product(SET + "_display36"
                    + (v == Variant.UNLIMITED ? "" : "_1st"));
            // The ids are duel_mrl_display36 for Unlimited and duel_mrl_display36_1st for 1st
            // Edition.
            check(big != null && "display36".equals(big.kind()), v.id() + ": a 36-pack display");
            check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, big.set()), big.id() + " at the duel distributor");
            check(Market.productPrice(day, big) > Market.boxPrice(day, set, v), big.id()
                    + ": dearer than the 24-pack display");
            List<ItemStack> packs = SealedProductItem.contents(SealedProductItem.stack(big, RandomSource.create(7)),
                    RandomSource.create(8));
            check(packs.size() == 36, big.id() + ": 36 boosters, got " + packs.size());
            for (ItemStack s : packs)
                check(s.getItem() instanceof BoosterPackItem && BoosterPackItem.variantOf(s) == v,
                        big.id() + ": " + s);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void bindersHoldTheSet(GameTestHelper helper) {
        // Master holds one slot per card, 104 in all.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 104,
                "Master 104: " + BinderLayout.size(
                BinderMode.MASTER, SET));
        // Grandmaster holds two slots per card, 2 × 104 = 208.
        check(BinderLayout.size(
                        BinderMode.GRANDMASTER, SET) == 208,
                "Grandmaster 2 x 104: " + BinderLayout.size(
                BinderMode.GRANDMASTER, SET));
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void ultraRareCanBeGraded(GameTestHelper helper) {
        CardSet set = set(SET);
        // Takes the first Ultra Rare in set order; orElseThrow fails the test if there is none.
        CardData ultra = set.cards().stream().filter(c -> c.rarity() == Rarity.ULTRA_RARE)
                .findFirst().orElseThrow();
        LocalDate day = LocalDate.of(2005, 1, 1);
        Condition c = ConditionRoll.roll(77, true, true);
        Slab slab = Grader.grade(CardRef.of(ultra), c, day);
        // Grades are stored from 2 to 20, so the value 20 passed to GradePrices.slab below stands
        // for a 10.
        check(slab != null && slab.grade() >= 2 && slab.grade() <= 20, "a grade: " + slab);
        ItemStack graded = GradedCardItem.stack(slab);
        check(graded.getItem() instanceof GradedCardItem && graded.get(ModComponents.SLAB.get()) != null,
                "a slab item");
        check(CardValue.of(day, graded) > 0, "the slab has a value");
        // a 10 of this card is worth more than the card itself
        long raw = Market.cardPrice(day, ultra, Variant.UNLIMITED);
        // Compared at the same date as the raw Unlimited price, so only the grade differs between
        // the two values.
        check(GradePrices.slab(day, ultra, Variant.UNLIMITED, 20,
                false) > raw, "a 10 is worth more than the raw card");
        // a raw card stack carries its set
        ItemStack card = CardItem.stack(ultra, Variant.FIRST_EDITION);
        // The stack's card reference must name duel_mrl, showing that CardItem.stack keeps the
        // set.
        check(CardItem.refOf(card) != null && SET.equals(CardItem.refOf(card).set()),
                "a card stack of the set");
        helper.succeed();
    }
}
