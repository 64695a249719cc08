/*
 * Runs in-world checks on the duel set "duel_lon" through its loaded CardSet: card list, booster
 * pulls, print windows and shop prices, sealed products, binder sizes and grading. Each @GameTest
 * method looks the set up afresh and shares only the static constants, so the tests can run in any
 * order. A failed check throws and ends that test. The date constants drive every price and trade
 * window lookup. The statistical test uses a fixed seed, so its outcome is repeatable.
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

import net.minecraft.core.component.DataComponentType;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests for the Labyrinth of Nightmare duel set: its card file, booster odds, prints,
 *  sealed products, binders and grading. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class LabyrinthOfNightmareGameTests {
    /**
     * Structure every test runs in; with PrefixGameTestTemplate(false) the name is used as given,
     * without the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Set id used for lookups, for binder sizes, and as the stem of sealed product ids such as
     * "duel_lon_case_1st".
     */
    private static final String SET = "duel_lon";

    /**
     * The 1st Edition and Unlimited runs end on the same day, but Unlimited starts two months
     * later, so March and April sell 1st Edition alone.
     */
    static final LocalDate FIRST_FROM = LocalDate.of(2003, 3, 1);
    static final LocalDate FIRST_UNTIL = LocalDate.of(2003, 10, 14);
    static final LocalDate UNLIMITED_FROM = LocalDate.of(2003, 5, 1);
    static final LocalDate UNLIMITED_UNTIL = LocalDate.of(2003, 10, 14);
    /**
     * Sample size for the odds test. The tolerance of 5 times the square root of the expected
     * count grows slower than the count, so a larger sample makes the check relatively tighter.
     */
    private static final int PACKS = 20_000;

    private LabyrinthOfNightmareGameTests() {}

    /**
     * Fails the running test by throwing with the stated fact; the test continues only when ok is
     * true.
     */
    private static void check(boolean ok, String fact) {
        if (!ok) throw new GameTestAssertException(fact);
    }

    /**
     * Returns a non-null set, because a missing id makes check throw before the return.
     */
    private static CardSet set(String id) {
        CardSet set = CardSets.get(id);
        check(set != null, id + " loaded");
        return set;
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet s = set(SET);
        check(s.duel() && !s.sport() && !s.critters() && s.english() && !s.modern(),
                "an English duel set");
        check(s.release().equals(FIRST_FROM), "released " + FIRST_FROM + ": " + s.release());
        check(s.cards().size() == 105, "105 cards, not " + s.cards().size());
        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : s.cards()) {
            counts.merge(c.rarity(), 1, Integer::sum);
            check(c.duel() != null, "#" + c.number() + " has duel data");
            // %03d pads to three digits, so card 7 becomes "LON-007" and card 105 is printed
            // "LON-000".
            String printed = String.format("LON-%03d", c.number() == 105 ? 0 : c.number());
            check(printed.equals(c.printedNumber()),
                    "#" + c.number() + " printed " + printed + ", got " + c.printedNumber());
            check(c.has(Variant.FIRST_EDITION) && c.has(Variant.UNLIMITED),
                    "#" + c.number() + ": 1st Edition and Unlimited");
            // Each print is priced from its own release.
            check(c.prices(Variant.FIRST_EDITION).at(FIRST_FROM) > 0L,
                    "#" + c.number() + " 1st Edition priced from release");
            // The unqualified price list is checked from the Unlimited release date rather than
            // the 1st Edition date.
            check(c.prices().at(UNLIMITED_FROM) > 0L,
                    "#" + c.number() + " Unlimited priced from its release");
        }
        // Map equality ignores map type, so the EnumMap compares to Map.of by entries.
        // 66+17+10+10+2 = 105 also rules out any other rarity.
        check(counts.equals(Map.of(
                Rarity.COMMON, 66, Rarity.RARE, 17, Rarity.SUPER_RARE, 10,
                Rarity.ULTRA_RARE, 10, Rarity.RARE_SECRET, 2)),
                "66/17/10/10/2 by rarity: " + counts);
        check(s.card(105).rarity() == Rarity.RARE_SECRET, "the card printed 000 is a Secret Rare");
        // List equality also fixes the order: 1st Edition first.
        check(s.variants().equals(List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)),
                "prints: " + s.variants());
        // Registered after duel_psv.
        check(CardSets.ids().indexOf(SET) > CardSets.ids().indexOf("duel_psv"),
                "appended behind duel_psv");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void packsMatchTheOdds(GameTestHelper helper) {
        CardSet s = set(SET);
        // Fixed seed keeps the 20,000 packs identical on every run, so the tolerance check never
        // flakes.
        RandomSource random = RandomSource.create(2002);
        Map<Rarity, Integer> hits = new EnumMap<>(Rarity.class);
        Set<Integer> commonsSeen = new HashSet<>();
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = s.openBooster(random);
            // Layout assumed below: indexes 0 to 7 are commons, index 8 is the rare slot.
            check(pack.size() == 9, "9 cards, not " + pack.size());
            for (int k = 0; k < 8; k++) {
                check(pack.get(k).rarity() == Rarity.COMMON, "pack " + i + ": 8 commons first");
                commonsSeen.add(pack.get(k).number());
            }
            Rarity slot = pack.get(8).rarity();
            check(slot != Rarity.COMMON, "pack " + i + ": the rare slot holds no common");
            hits.merge(slot, 1, Integer::sum);
        }
        // The common slots cover every common, short prints included.
        check(commonsSeen.size() == 66, "every common turns up (short prints included): "
                + commonsSeen.size());
        // Weights out of 120 (87+20+10+3 = 120), so the rare slot's chances sum to one.
        Map<Rarity, Double> odds = Map.of(
                Rarity.RARE, 87.0 / 120.0,
                Rarity.SUPER_RARE, 20.0 / 120.0,
                Rarity.ULTRA_RARE, 10.0 / 120.0,
                Rarity.RARE_SECRET, 3.0 / 120.0);
        for (var e : odds.entrySet()) {
            double want = PACKS * e.getValue();
            int got = hits.getOrDefault(e.getKey(), 0);
            // For Secret Rares the expected count is 20000*3/120 = 500 and the tolerance is
            // 5*sqrt(500), about 112, so 389 to 611 passes.
            check(Math.abs(got - want) < 5 * Math.sqrt(want),
                    e.getKey() + ": " + got + " of " + PACKS + ", want " + want);
        }
        // Equal key sets forbid any rarity outside the four in the rare slot, which the loop above
        // cannot catch.
        check(hits.keySet().equals(odds.keySet()), "only the four rare-slot rarities: " + hits.keySet());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void printsAndTradingPeriods(GameTestHelper helper) {
        CardSet s = set(SET);
        CardSet.Print first = s.print(Variant.FIRST_EDITION);
        CardSet.Print unlimited = s.print(Variant.UNLIMITED);
        // Print windows must match the constants exactly; the trade checks below rely on them.
        check(first.from().equals(FIRST_FROM) && first.until().equals(FIRST_UNTIL),
                "1st Edition " + FIRST_FROM + " - " + FIRST_UNTIL + ": "
                        + first.from() + " - " + first.until());
        check(unlimited.from().equals(UNLIMITED_FROM) && unlimited.until().equals(UNLIMITED_UNTIL),
                "Unlimited " + UNLIMITED_FROM + " - " + UNLIMITED_UNTIL + ": "
                        + unlimited.from() + " - " + unlimited.until());
        // The set is stocked only at the duel counter.
        check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, s)
                        && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, s)
                        && !ShopTrade.sells(TcgShopBlock.Counter.SPORT, s),
                "duel distributor only");
        // Trade is windowed by print: the 1st Editions run March–October, the Unlimited only
        // May–October, so there is a stretch where only one of them is on sale.
        check(ShopTrade.boosterPrice(FIRST_FROM.minusDays(1), s, Variant.FIRST_EDITION, false) < 0L,
                "nothing before release");
        // A negative price means not on sale. Ten days after release is 11 March, inside the 1st
        // Edition window.
        check(ShopTrade.boosterPrice(FIRST_FROM.plusDays(10), s, Variant.FIRST_EDITION, false) > 0L,
                "1st Edition right after release");
        // 30 April is still in the 1st Edition-only stretch.
        check(ShopTrade.boosterPrice(UNLIMITED_FROM.minusDays(1), s, Variant.UNLIMITED, false) < 0L,
                "no Unlimited before " + UNLIMITED_FROM);
        // 19 October, five days after both runs end.
        check(ShopTrade.boosterPrice(FIRST_UNTIL.plusDays(5), s, Variant.FIRST_EDITION, false) < 0L,
                "1st Edition gone later");
        // 1 June falls inside the Unlimited window.
        check(ShopTrade.boxPrice(LocalDate.of(2003, 6, 1), s, Variant.UNLIMITED, false) > 0L,
                "Unlimited display in 2003");
        // 3 November, past both runs.
        check(ShopTrade.boxPrice(UNLIMITED_UNTIL.plusDays(20), s, Variant.UNLIMITED, false) < 0L,
                "nothing after the run");
        // Booster price on release day.
        check(Market.boosterPrice(FIRST_FROM, s, Variant.FIRST_EDITION) == 299L,
                "2.99 $ on release, got " + Market.boosterPrice(FIRST_FROM, s, Variant.FIRST_EDITION));
        // The printed variant travels with the pack, all the way to its cards.
        ItemStack pack = BoosterPackItem.stack(s, Variant.FIRST_EDITION, RandomSource.create(3));
        // The pack's own variant is passed in, so each pull resolves to the print stored on the
        // stack.
        for (CardSet.Pull p : BoosterPackItem.pulls(pack, RandomSource.create(4))) {
            check(p.variantIn(BoosterPackItem.variantOf(pack)) == Variant.FIRST_EDITION,
                    "a 1st Edition booster gives 1st Edition cards: "
                            + p.variantIn(BoosterPackItem.variantOf(pack)));
        }
        // Today a 1st Edition Ultra Rare is worth more than its Unlimited print.
        LocalDate now = LocalDate.of(2026, 9, 1);
        // Only Ultra Rares are compared; other rarities may keep the order either way.
        for (CardData c : s.cards()) {
            if (c.rarity() == Rarity.ULTRA_RARE) {
                check(Market.cardPrice(now, c, Variant.FIRST_EDITION)
                                > Market.cardPrice(now, c, Variant.UNLIMITED),
                        "#" + c.number() + ": 1st Edition Ultra Rare worth more today");
            }
        }
        // The display must be worth over thirty times its release-day price.
        check(Market.boxPrice(now, s, Variant.FIRST_EDITION)
                        > 30 * Market.boxPrice(FIRST_FROM, s, Variant.FIRST_EDITION),
                "1st Edition display a collectors' piece today");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void displayAndCase(GameTestHelper helper) {
        CardSet s = set(SET);
        check(s.box() != null && s.box().packs() == 24, "24 boosters a display");
        // Twelve display seeds; each display's 24 pack seeds must be distinct, and six or seven of
        // them must be holo packs.
        for (long seed = 1; seed <= 12; seed++) {
            List<Long> packs = s.boxPacks(seed);
            check(packs.size() == 24 && new HashSet<>(packs).size() == 24,
                    "24 different packs");
            int foil = 0;
            for (long p : packs) foil += s.holoPack(p) ? 1 : 0;
            check(foil == 6 || foil == 7,
                    "display " + seed + ": 6 or 7 foil packs, got " + foil);
        }
        for (Variant v : List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)) {
            // Case ids end in "_case_1st" or "_case_unlimited".
            SealedProduct c = CardSets.product(SET + "_case_"
                    + (v == Variant.UNLIMITED ? "unlimited" : "1st"));
            check(c != null && "case".equals(c.kind()) && c.boxCount() == 12,
                    v.id() + ": a case of 12 displays");
            // Five days after each print's release, inside its window, so the display price is
            // positive.
            LocalDate day = s.print(v).from().plusDays(5);
            long box = Market.boxPrice(day, s, v);
            // The case price is twelve displays plus 15 %, rounded: a display at 5000 gives
            // round(60000 * 1.15) = 69000.
            check(box > 0 && Market.productPrice(day, c)
                            == Math.round(12 * box * 1.15),
                    c.id() + ": 12 displays + 15 %");
            check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, c.set()),
                    c.id() + " at the duel distributor");
            // Separate seeds for making the stack and opening it.
            List<ItemStack> got = SealedProductItem.contents(
                    SealedProductItem.stack(c, RandomSource.create(5)), RandomSource.create(6));
            Set<Long> seeds = new HashSet<>();
            for (ItemStack st : got) {
                check(BoosterBoxItem.setOf(st) == s && BoosterPackItem.variantOf(st) == v,
                        c.id() + ": " + st);
                // A set collapses repeated seeds, so twelve entries prove twelve different
                // displays.
                seeds.add(st.get(ModComponents.BOOSTER_SEED.get()));
            }
            check(got.size() == 12 && seeds.size() == 12,
                    c.id() + ": twelve displays with twelve seeds");
            // The fat display: 36 boosters of the same print, and dearer than the 24-pack one.
            SealedProduct big = CardSets.product(SET + "_display36"
                    + (v == Variant.UNLIMITED ? "" : "_1st"));
            check(big != null && "display36".equals(big.kind()), v.id() + ": a 36-pack display");
            check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, big.set()),
                    big.id() + " at the duel distributor");
            check(Market.productPrice(day, big) > Market.boxPrice(day, s, v),
                    big.id() + ": dearer than the 24-pack display");
            // Each of the 36 items must be a booster of the loop's print.
            List<ItemStack> packs = SealedProductItem.contents(
                    SealedProductItem.stack(big, RandomSource.create(7)), RandomSource.create(8));
            check(packs.size() == 36,
                    big.id() + ": 36 boosters, got " + packs.size());
            for (ItemStack st : packs) {
                check(st.getItem() instanceof BoosterPackItem
                                && BoosterPackItem.variantOf(st) == v,
                        big.id() + ": " + st);
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void bindersHoldTheSet(GameTestHelper helper) {
        // The Master binder holds the 105 cards, the Grandmaster one twice as many.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 105,
                "Master 105: " + BinderLayout.size(BinderMode.MASTER, SET));
        // Grandmaster layout doubles the Master count: 2 x 105.
        check(BinderLayout.size(BinderMode.GRANDMASTER, SET) == 210,
                "Grandmaster 2 x 105: " + BinderLayout.size(BinderMode.GRANDMASTER, SET));
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void ultraRareCanBeGraded(GameTestHelper helper) {
        CardSet s = set(SET);
        // Takes the first Ultra Rare in card-list order; orElseThrow fails the test if the set has
        // none.
        CardData ultra = s.cards().stream()
                .filter(c -> c.rarity() == Rarity.ULTRA_RARE)
                .findFirst().orElseThrow();
        // Fixed date used for grading, slab value and raw price alike, so the comparisons are on
        // one day.
        LocalDate day = LocalDate.of(2005, 1, 1);
        // Grades one Ultra Rare of the set end to end.
        Condition c = ConditionRoll.roll(
                77L, true, true);
        // Grade values accepted run from 2 to 20; the slab price check below passes 20 for what
        // its message calls a 10.
        Slab slab = Grader.grade(
                CardRef.of(ultra), c, day);
        check(slab != null && slab.grade() >= 2 && slab.grade() <= 20, "a grade: " + slab);
        ItemStack graded = GradedCardItem.stack(slab);
        check(graded.getItem() instanceof GradedCardItem
                && graded.get(ModComponents.SLAB.get()) != null, "a slab item");
        check(CardValue.of(day, graded) > 0L, "the slab has a value");
        // Raw price of the Unlimited print, compared with a top-grade slab of that same print.
        long raw = Market.cardPrice(day, ultra, Variant.UNLIMITED);
        check(GradePrices.slab(day, ultra, Variant.UNLIMITED, 20,
                false) > raw, "a 10 is worth more than the raw card");
        // A card stack refers back to this set.
        ItemStack card = CardItem.stack(ultra, Variant.FIRST_EDITION);
        // refOf is checked for null before its set is read.
        check(CardItem.refOf(card) != null && SET.equals(CardItem.refOf(card).set()),
                "a card stack of the set");
        helper.succeed();
    }
}
