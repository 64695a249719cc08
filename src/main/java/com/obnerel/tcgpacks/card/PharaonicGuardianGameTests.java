/*
 * Checks, through NeoForge game tests placed in the "gametest_platform" structure, that the duel
 * set loaded under duel_pgd matches expectations. The tests cover its card list, booster contents,
 * print windows, shop and market prices, sealed products, binder sizes and grading. Each test
 * fetches the set through set(), which fails at once when the id is not loaded, and then calls
 * check() for each expectation. The first false condition throws a GameTestAssertException that
 * fails the test with its message. Random behaviour is pinned with fixed seeds so every run draws
 * the same packs, and the print-window constants are shared by several tests; the tests keep no
 * mutable state between them.
 */
package com.obnerel.tcgpacks.card;

import static com.obnerel.tcgpacks.card.Variant.FIRST_EDITION;
import static com.obnerel.tcgpacks.card.Variant.UNLIMITED;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock.Counter;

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
 * Game tests for the duel set Pharaonic Guardian ({@code duel_pgd}): its 108 cards, booster
 * odds, 1st Edition and Unlimited prints, displays, cases, binders and grading.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class PharaonicGuardianGameTests {

    /**
     * Structure every test here is placed in; PrefixGameTestTemplate(false) keeps this name from
     * being prefixed with the class name.
     */
    private static final String TEMPLATE = "gametest_platform";

    /**
     * Set id handed to CardSets and BinderLayout, and the prefix of the sealed product ids, e.g.
     * duel_pgd_case_1st.
     */
    private static final String SET = "duel_pgd";

    /** First day of the 1st Edition print, the set's release. */
    static final LocalDate FIRST_FROM = LocalDate.of(2003, 8, 1);

    /** Last day of the 1st Edition print. */
    static final LocalDate FIRST_UNTIL = LocalDate.of(2004, 6, 30);

    /** First day of the Unlimited print. */
    static final LocalDate UNLIMITED_FROM = LocalDate.of(2003, 11, 1);

    /** Last day of the Unlimited print. */
    static final LocalDate UNLIMITED_UNTIL = LocalDate.of(2004, 12, 31);

    /**
     * Packs opened in packsMatchTheOdds; at this size the five-sigma band stays narrow, e.g.
     * 14,500 expected rares with a band of about ±602.
     */
    private static final int PACKS = 20_000;

    private PharaonicGuardianGameTests() {}

    /**
     * Every expectation goes through here, so a false condition surfaces in the framework as a
     * GameTestAssertException carrying the message.
     */
    private static void check(boolean condition, String message) {
        if (!condition)
            throw new GameTestAssertException(message);
    }

    /**
     * Callers may use the result without a null check, since a missing id fails the test before
     * the return.
     */
    private static CardSet set(String id) {
        CardSet s = CardSets.get(id);
        check(s != null, id + " loaded");
        return s;
    }

    /**
     * Covers the set's static data: flags, release day, card count, per-card printed number and
     * prices, rarity split, print order and position in the set list.
     */
    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet s = set(SET);
        // Of the three family flags only duel may be set, and the set must be English and not
        // modern.
        check(s.duel() && !s.sport() && !s.critters() && s.english() && !s.modern(), "an English duel set");
        check(s.release().equals(FIRST_FROM), "released " + FIRST_FROM + ": " + s.release());
        check(s.cards().size() == 108, "108 cards, not " + s.cards().size());
        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : s.cards()) {
            counts.merge(c.rarity(), 1, Integer::sum);
            check(c.duel() != null, "#" + c.number() + " has duel data");
            // Numbers are zero-padded to three digits, except that card 108 is printed as 000:
            // card 5 gives PGD-005, card 108 gives PGD-000.
            String printed = String.format("PGD-%03d", c.number() == 108 ? 0 : c.number());
            check(printed.equals(c.printedNumber()), "#" + c.number() + " printed " + printed + ", got " + c.printedNumber());
            check(c.has(FIRST_EDITION) && c.has(UNLIMITED), "#" + c.number() + ": 1st Edition and Unlimited");
            // Each print must have a positive price on its own first day; the Unlimited price is
            // read through the no-argument prices().
            check(c.prices(FIRST_EDITION).at(FIRST_FROM) > 0, "#" + c.number() + " 1st Edition priced from release");
            check(c.prices().at(UNLIMITED_FROM) > 0, "#" + c.number() + " Unlimited priced from its release");
        }
        // Map.equals compares every entry, so an extra or missing rarity fails as well; 69 + 17 +
        // 10 + 10 + 2 adds up to the 108 cards checked above.
        check(counts.equals(Map.of(Rarity.COMMON, 69, Rarity.RARE, 17, Rarity.SUPER_RARE, 10,
                Rarity.ULTRA_RARE, 10, Rarity.RARE_SECRET, 2)), "69/17/10/10/2 by rarity: " + counts);
        // The card printed 000 must be one of the two Secret Rares counted above.
        check(s.card(108).rarity() == Rarity.RARE_SECRET, "the card printed 000 is a Secret Rare");
        // List.equals is order-sensitive, so 1st Edition must come before Unlimited.
        check(s.variants().equals(List.of(FIRST_EDITION, UNLIMITED)), "prints: " + s.variants());
        // The set's index in CardSets.ids() must lie after duel_lod's.
        check(CardSets.ids().indexOf(SET) > CardSets.ids().indexOf("duel_lod"),
                "appended behind duel_lod");
        helper.succeed();
    }

    /**
     * The rare slot of a pack: 72.5 % rare, 16.67 % super, 8.33 % ultra, 2.5 % secret rare.
     * Eight commons come first, and every common turns up.
     */
    @GameTest(template = TEMPLATE)
    public static void packsMatchTheOdds(GameTestHelper helper) {
        CardSet s = set(SET);
        // A fixed seed makes all 20,000 packs repeatable, so a failure reproduces exactly.
        RandomSource random = RandomSource.create(2002);
        Map<Rarity, Integer> hits = new EnumMap<>(Rarity.class);
        Set<Integer> commonsSeen = new HashSet<>();
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = s.openBooster(random);
            check(pack.size() == 9, "9 cards, not " + pack.size());
            // Slots 0 to 7 must all be commons; their numbers are collected so the test can later
            // require all 69 commons.
            for (int k = 0; k < 8; k++) {
                check(pack.get(k).rarity() == Rarity.COMMON, "pack " + i + ": 8 commons first");
                commonsSeen.add(pack.get(k).number());
            }
            // Slot 8 is the rare slot, and its rarity is tallied once per pack.
            Rarity slot = pack.get(8).rarity();
            check(slot != Rarity.COMMON, "pack " + i + ": the rare slot holds no common");
            hits.merge(slot, 1, Integer::sum);
        }
        // With 160,000 common draws, a common that never appears makes the set count fall below
        // 69.
        check(commonsSeen.size() == 69, "every common turns up (short prints included): " + commonsSeen.size());
        Map<Rarity, Double> odds = Map.of(Rarity.RARE, 0.725, Rarity.SUPER_RARE, 1.0 / 6, Rarity.ULTRA_RARE, 1.0 / 12, Rarity.RARE_SECRET, 0.025);
        for (var e : odds.entrySet()) {
            // The spread is taken as sqrt(want) and the allowed gap is five times that. For Secret
            // Rare, want = 20,000 × 0.025 = 500, so got must lie between about 389 and 611.
            double want = PACKS * e.getValue();
            int got = hits.getOrDefault(e.getKey(), 0);
            check(Math.abs(got - want) < 5 * Math.sqrt(want),
                    e.getKey() + ": " + got + " of " + PACKS + ", want " + want);
        }
        // Rejects a fifth rarity in slot 8, which the per-rarity loop above would not notice.
        check(hits.keySet().equals(odds.keySet()), "only the four rare-slot rarities: " + hits.keySet());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void printsAndTradingPeriods(GameTestHelper helper) {
        CardSet s = set(SET);
        CardSet.Print first = s.print(FIRST_EDITION);
        CardSet.Print unlimited = s.print(UNLIMITED);
        check(first.from().equals(FIRST_FROM) && first.until().equals(FIRST_UNTIL),
                "1st Edition " + FIRST_FROM + " - " + FIRST_UNTIL + ": " + first.from() + " - " + first.until());
        check(unlimited.from().equals(UNLIMITED_FROM) && unlimited.until().equals(UNLIMITED_UNTIL),
                "Unlimited " + UNLIMITED_FROM + " - " + UNLIMITED_UNTIL + ": " + unlimited.from() + " - " + unlimited.until());

        // The set must be sold at the DUEL counter and at neither of the other two.
        check(ShopTrade.sells(Counter.DUEL, s) && !ShopTrade.sells(Counter.CRITTERS, s) && !ShopTrade.sells(Counter.SPORT, s),
                "duel distributor only");

        // A negative ShopTrade price means the product is not for sale that day. These checks
        // probe the window edges: one day before release, ten days after, one day before Unlimited
        // starts, five days after 1st Edition ends and twenty days after Unlimited ends.
        check(ShopTrade.boosterPrice(FIRST_FROM.minusDays(1), s, FIRST_EDITION, false) < 0, "nothing before release");
        check(ShopTrade.boosterPrice(FIRST_FROM.plusDays(10), s, FIRST_EDITION, false) > 0, "1st Edition right after release");
        check(ShopTrade.boosterPrice(UNLIMITED_FROM.minusDays(1), s, UNLIMITED, false) < 0, "no Unlimited before " + UNLIMITED_FROM);
        check(ShopTrade.boosterPrice(FIRST_UNTIL.plusDays(5), s, FIRST_EDITION, false) < 0, "1st Edition gone later");
        check(ShopTrade.boxPrice(LocalDate.of(2004, 1, 1), s, UNLIMITED, false) > 0, "Unlimited display in 2004");
        check(ShopTrade.boxPrice(UNLIMITED_UNTIL.plusDays(20), s, UNLIMITED, false) < 0, "nothing after the run");

        // Prices are whole cents, so 299 is 2.99 $.
        check(Market.boosterPrice(FIRST_FROM, s, FIRST_EDITION) == 299, "2.99 $ on release, got "
                + Market.boosterPrice(FIRST_FROM, s, FIRST_EDITION));

        // A 1st Edition booster opens 1st Edition cards, always.
        ItemStack pack = BoosterPackItem.stack(s, FIRST_EDITION, RandomSource.create(3));
        // The pack is built with seed 3 and opened with seed 4; each pull resolves its variant
        // against the pack's own variant, and that must give 1st Edition for every pull.
        for (CardSet.Pull p : BoosterPackItem.pulls(pack, RandomSource.create(4)))
            check(p.variantIn(BoosterPackItem.variantOf(pack)) == FIRST_EDITION,
                    "a 1st Edition booster gives 1st Edition cards: " + p.variantIn(BoosterPackItem.variantOf(pack)));

        // Today the 1st Edition ultra rares outweigh the Unlimited ones - and a sealed
        // 1st Edition display is worth more than twenty times its release price.
        LocalDate now = LocalDate.of(2026, 9, 1);
        // Walks all ten Ultra Rares and compares the two prints on the same later day.
        for (CardData c : s.cards())
            if (c.rarity() == Rarity.ULTRA_RARE)
                check(Market.cardPrice(now, c, FIRST_EDITION) > Market.cardPrice(now, c, UNLIMITED),
                        "#" + c.number() + ": 1st Edition Ultra Rare worth more today");
        // A release-day display priced at 5,000 cents would have to exceed 100,000 cents on the
        // later day.
        check(Market.boxPrice(now, s, FIRST_EDITION) > 20 * Market.boxPrice(FIRST_FROM, s, FIRST_EDITION),
                "1st Edition display a collectors' piece today");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void displayAndCase(GameTestHelper helper) {
        CardSet s = set(SET);
        // The set must define a box at all before its pack count is read.
        check(s.box() != null && s.box().packs() == 24, "24 boosters a display");
        // Twelve fixed display seeds; for each one, boxPacks must yield 24 distinct pack seeds,
        // and holoPack marks a pack as foil from its seed alone.
        for (long seed = 1; seed <= 12; seed++) {
            List<Long> packs = s.boxPacks(seed);
            check(packs.size() == 24 && new java.util.HashSet<>(packs).size() == 24, "24 different packs");
            // Six or seven of the 24 packs are foil packs.
            int foil = 0;
            for (long p : packs)
                foil += s.holoPack(p) ? 1 : 0;
            check(foil == 6 || foil == 7, "display " + seed + ": 6 or 7 foil packs, got " + foil);
        }
        for (Variant v : List.of(FIRST_EDITION, UNLIMITED)) {
            // Case ids are built from the set id: duel_pgd_case_1st or duel_pgd_case_unlimited.
            SealedProduct c = CardSets.product(SET + "_case_" + (v == UNLIMITED ? "unlimited" : "1st"));
            check(c != null && "case".equals(c.kind()) && c.boxCount() == 12, v.id() + ": a case of 12 displays");
            // Five days into each print's window, the display should already have a positive
            // price.
            LocalDate day = s.print(v).from().plusDays(5);
            long box = Market.boxPrice(day, s, v);
            // The case costs 12 displays plus 15 %, rounded. A display at 10,000 cents gives
            // round(12 × 10,000 × 1.15) = 138,000.
            check(box > 0 && Market.productPrice(day, c) == Math.round(12L * box * 1.15),
                    c.id() + ": 12 displays + 15 %");
            check(ShopTrade.sells(Counter.DUEL, c.set()), c.id() + " at the duel distributor");
            // A case stack built with seed 5 is opened with seed 6 into its displays.
            List<ItemStack> got = SealedProductItem.contents(
                    SealedProductItem.stack(c, RandomSource.create(5)), RandomSource.create(6));
            Set<Long> seeds = new java.util.HashSet<>();
            for (ItemStack g : got) {
                // Each display must belong to this set and carry the case's print.
                check(BoosterBoxItem.setOf(g) == s && BoosterPackItem.variantOf(g) == v, c.id() + ": " + g);
                seeds.add(g.get(ModComponents.BOOSTER_SEED.get()));
            }
            // Twelve distinct BOOSTER_SEED values mean no two displays in one case open the same
            // packs.
            check(got.size() == 12 && seeds.size() == 12, c.id() + ": twelve displays with twelve seeds");
            // No 1st Edition of the 36-pack display.
            if (v == FIRST_EDITION) {
                // For 1st Edition the lookup must find nothing, and continue then skips the
                // 36-pack checks below.
                check(CardSets.product(SET + "_display36_1st") == null, "no 1st Edition 36-pack display");
                continue;
            }

            // The Unlimited 36-pack display: thirty-six packs, dearer than the 24-pack display.
            SealedProduct big = CardSets.product(SET + "_display36");
            check(big != null && "display36".equals(big.kind()), v.id() + ": a 36-pack display");
            check(ShopTrade.sells(Counter.DUEL, big.set()), big.id() + " at the duel distributor");
            // On the same day, the 36-pack display must cost more than the 24-pack display.
            check(Market.productPrice(day, big) > Market.boxPrice(day, s, v),
                    big.id() + ": dearer than the 24-pack display");
            List<ItemStack> packs = SealedProductItem.contents(
                    SealedProductItem.stack(big, RandomSource.create(7)), RandomSource.create(8));
            // Opening it yields booster packs directly, 36 of them, each in the Unlimited print.
            check(packs.size() == 36, big.id() + ": 36 boosters, got " + packs.size());
            for (ItemStack g : packs)
                check(g.getItem() instanceof BoosterPackItem && BoosterPackItem.variantOf(g) == v, big.id() + ": " + g);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void bindersHoldTheSet(GameTestHelper helper) {
        // The Master binder has one slot per card, 108, and the Grandmaster binder twice that,
        // 216.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 108,
                "Master 108: " + BinderLayout.size(BinderMode.MASTER, SET));
        check(BinderLayout.size(BinderMode.GRANDMASTER, SET) == 216,
                "Grandmaster 2 x 108: " + BinderLayout.size(BinderMode.GRANDMASTER, SET));
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void ultraRareCanBeGraded(GameTestHelper helper) {
        CardSet s = set(SET);
        // setFileIsComplete requires ten Ultra Rares, so orElseThrow cannot trip while that test
        // passes.
        CardData ur = s.cards().stream().filter(c -> c.rarity() == Rarity.ULTRA_RARE).findFirst().orElseThrow();
        LocalDate day = LocalDate.of(2005, 1, 1);
        // Seed 77 makes the rolled condition, and so the grade, repeatable.
        com.obnerel.tcgpacks.grading.Condition c =
                com.obnerel.tcgpacks.grading.ConditionRoll.roll(77L, true, true);
        com.obnerel.tcgpacks.grading.Slab slab =
                com.obnerel.tcgpacks.grading.Grader.grade(CardRef.of(ur), c, day);
        // Grades are accepted from 2 to 20 inclusive; the slab price below is requested for 20,
        // the top of that range.
        check(slab != null && slab.grade() >= 2 && slab.grade() <= 20, "a grade: " + slab);
        ItemStack graded = com.obnerel.tcgpacks.grading.GradedCardItem.stack(slab);
        check(graded.getItem() instanceof com.obnerel.tcgpacks.grading.GradedCardItem
                && graded.get(ModComponents.SLAB.get()) != null, "a slab item");
        // CardValue must give the graded stack itself a positive value.
        check(com.obnerel.tcgpacks.grading.CardValue.of(day, graded) > 0, "the slab has a value");
        // A 10 of a card worth money is worth more than the raw card - the premise of encasing.
        long raw = Market.cardPrice(day, ur, UNLIMITED);
        check(com.obnerel.tcgpacks.grading.GradePrices.slab(day, ur, UNLIMITED, 20, false) > raw,
                "a 10 is worth more than the raw card");
        // And a plain card stack carries its set.
        ItemStack card = CardItem.stack(ur, FIRST_EDITION);
        // The first refOf call must be non-null before its set() is compared with the set id.
        check(CardItem.refOf(card) != null && SET.equals(CardItem.refOf(card).set()), "a card stack of the set");
        helper.succeed();
    }
}
