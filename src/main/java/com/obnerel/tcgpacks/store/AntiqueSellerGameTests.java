/*
 * Game tests that run AntiqueOffer and Seller.antiqueLot with fixed-seed RandomSources on one
 * fixed day. Most tests loop thousands of draws and count outcomes such as the slab share, dealer
 * and box frequency per star level, and grade classes. Those counts are then checked against
 * bounds or windows. One test checks price ratios for a single expensive card. The check helper
 * throws GameTestAssertException on the first failed condition, and each test calls succeed at its
 * end. Fixed seeds make every run draw the same sequence.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.ConditionRoll;
import com.obnerel.tcgpacks.grading.GradePrices;
import com.obnerel.tcgpacks.grading.Grades;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.registry.ModComponents;

import java.time.LocalDate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests of the antique dealer and the cigar box: card pools, slab shares, caps, how often they
 * appear per star level, and antique grades and prices.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class AntiqueSellerGameTests {

    /**
     * Every test uses this structure template; with prefixing disabled it is looked up by this
     * bare name.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Pools and prices are all read on this day, so the results depend on which antique sets are
     * released by then.
     */
    private static final LocalDate DAY = LocalDate.of(2010, 6, 1);

    private AntiqueSellerGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Returns null for a stack that carries no card reference, which callers check with c != null.
     */
    private static CardData card(ItemStack stack) {
        CardRef ref = CardValue.ref(stack);
        return ref == null ? null : ref.resolve();
    }

    /** The dealer brings antique cards: mostly slabbed, low graded, never a grail. */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void dealerBringsOldCardsMostlySlabbed(GameTestHelper helper) {
        RandomSource random = RandomSource.create(1865);
        // Cents: 1_000_000 * 100 = 100,000,000, which still fits in an int before it widens to
        // long.
        long cap = 1_000_000 * 100; // 1,000,000 $: only the price of the card limits the draw
        int pieces = 0, slabs = 0, lots = 0;
        double grades = 0;
        for (int i = 0; i < 2000; i++) {
            SellerOffer.Lot lot = AntiqueOffer.dealer(DAY, random, cap);
            check(lot.type() == SellerOffer.Type.ANTIQUE, "type antique");
            // Empty lots only lower the lots count. The later check lets at most 100 of the 2000
            // draws come back empty.
            if (lot.isEmpty()) continue;
            lots++;
            check(lot.wares().size() <= AntiqueOffer.DEALER_MAX,
                    "at most 3 cards: " + lot.wares().size());
            check(lot.total() <= cap, "within the cap");
            for (SellerOffer.Ware w : lot.wares()) {
                CardData c = card(w.stack());
                check(c != null && c.set().antique() && !c.grail(), "an antique card, never a grail: " + c);
                // The dealer stores SellerOffer.worth as the ware value, so the two must match
                // exactly.
                check(w.value() == SellerOffer.worth(DAY, w.stack()), "worth what it says");
                Slab slab = w.stack().get(ModComponents.SLAB.get());
                pieces++;
                if (slab != null) {
                    slabs++;
                    // Stored grades are doubled half-steps; 6 reads as a 3, so halving gives the
                    // displayed grade.
                    grades += slab.grade() / 2.0;
                } else {
                    check(w.stack().get(ModComponents.CONDITION.get()) != null, "not slabbed = scanned");
                }
            }
        }
        double share = (double) slabs / pieces;
        TCGPacks.LOGGER.info("[antique dealer] {} lots, {} cards, {} slabs ({}), mean grade {}",
                lots, pieces, slabs, share, grades / Math.max(1, slabs));
        check(lots > 1900, "nearly every dealer brings something: " + lots);
        // The observed slab share must land in a window from 75 to 85 percent.
        check(share > 0.75 && share < 0.85, "about 80 % slabs: " + share);
        // Mean slab grade stays low
        check(grades / slabs < 4.0, "low grades: " + grades / slabs);
        helper.succeed();
    }

    /** The dealer's lots stay within the price cap across hundreds of lots. */
    @GameTest(template = TEMPLATE)
    public static void dealerKeepsToTheCap(GameTestHelper helper) {
        RandomSource random = RandomSource.create(7);
        // 20,000 cents is 200 $.
        long cap = 20_000; // 200 $
        for (int i = 0; i < 300; i++) {
            SellerOffer.Lot lot = AntiqueOffer.dealer(DAY, random, cap);
            check(lot.total() <= cap, "lot " + lot.total() + " over the cap " + cap);
        }
        // A cap of one cent brings nothing
        check(AntiqueOffer.dealer(DAY, random, 1).isEmpty(), "nothing fits one cent");
        helper.succeed();
    }

    /** The cigar box is all raw, all old and all cheap. */
    @GameTest(template = TEMPLATE)
    public static void cigarBoxHoldsCheapRawCards(GameTestHelper helper) {
        RandomSource random = RandomSource.create(1909);
        long max = Math.round(Config.SELLER_CIGAR_BOX_MAX_CARD.get() * 100);
        for (int i = 0; i < 500; i++) {
            // 1,000,000 cents is 10,000 $, high enough that no drawn cheap card is skipped for the
            // cap.
            SellerOffer.Lot lot = AntiqueOffer.cigarBox(DAY, random, 1_000_000);
            check(lot.type() == SellerOffer.Type.CIGAR_BOX && !lot.isEmpty(), "a cigar box");
            int n = 0;
            for (SellerOffer.Ware w : lot.wares()) {
                CardData c = card(w.stack());
                check(c != null && c.set().antique() && !c.grail(), "antique card");
                // Unlike the dealer's scanned cards, box cards carry no condition.
                check(CardValue.unscanned(w.stack()), "raw, unscanned");
                check(Market.cardPrice(DAY, c, Variant.UNLIMITED) <= max, "cheap: " + c.name());
                // Duplicate cards are merged into one ware with a larger count, so stack sizes are
                // summed instead of counting wares.
                n += w.stack().getCount();
            }
            check(n >= AntiqueOffer.BOX_MIN && n <= AntiqueOffer.BOX_MAX, "3-10 cards: " + n);
        }
        helper.succeed();
    }

    /** Dealers appear only from 3★ up, cigar boxes at every level, and how often. */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void dealersOnlyFromThreeStars(GameTestHelper helper) {
        // One fixed position inside the test structure is passed to every antiqueLot call.
        BlockPos nowhere = helper.absolutePos(new BlockPos(0, 1, 0));
        int[] dealers = new int[6], boxes = new int[6];
        int n = 2000;
        for (int stars = 0; stars <= 5; stars++) {
            // Each star level gets its own seed, so each level's 2000 draws are independent and
            // repeatable.
            RandomSource random = RandomSource.create(100 + stars);
            for (int i = 0; i < n; i++) {
                SellerOffer.Lot lot = Seller.antiqueLot(helper.getLevel(), nowhere, random, stars);
                // A null lot counts as neither a dealer nor a box.
                if (lot != null && lot.type() == SellerOffer.Type.ANTIQUE) dealers[stars]++;
                else if (lot != null && lot.type() == SellerOffer.Type.CIGAR_BOX) boxes[stars]++;
            }
        }
        for (int stars = 0; stars < 3; stars++) {
            check(dealers[stars] == 0, "no dealer at ★" + stars);
        }
        for (int stars = 3; stars <= 5; stars++) {
            // With n = 2000, the window is strictly between 80 and 160 dealer lots.
            check(dealers[stars] > 0.04 * n && dealers[stars] < 0.08 * n,
                    "about 6 % dealers at ★" + stars + ": " + dealers[stars]);
        }
        for (int stars = 0; stars <= 5; stars++) {
            // With n = 2000, the window is strictly between 30 and 100 cigar boxes.
            check(boxes[stars] > 0.015 * n && boxes[stars] < 0.05 * n,
                    "about 3 % cigar boxes at ★" + stars + ": " + boxes[stars]);
        }
        helper.succeed();
    }

    /** Rolled antique grades match their class table, and most of the curve is low. */
    @GameTest(template = TEMPLATE)
    public static void antiqueGradesFollowTheirTable(GameTestHelper helper) {
        int n = 20000;
        // Integer halving maps grades 0 to 20 onto classes 0 to 10; grade 7, for example, lands in
        // class 3.
        int[] classes = new int[11];
        RandomSource seeds = RandomSource.create(1887);
        for (int i = 0; i < n; i++) {
            Condition c = ConditionRoll.rollAntique(seeds.nextLong());
            check("antique".equals(c.origin()), "origin antique");
            check(Grades.overall(c.subs()) == c.grade(), "sub-grades give the grade");
            classes[c.grade() / 2]++;
        }
        int below = 0;
        for (int cls = 1; cls <= 10; cls++) {
            // Each class share must be within 1.5 percentage points of its target; class 0 is
            // counted but never compared.
            double got = (double) classes[cls] / n;
            check(Math.abs(got - ConditionRoll.antiqueTarget(cls)) < 0.015,
                    "class " + cls + ": " + got);
        }
        for (int cls = 1; cls <= 3; cls++) below += classes[cls];
        // Median is a 3
        check(below > n / 2 && below - classes[3] < n / 2, "median grade 3");
        // A 7 and above stays under 3 %
        check((double) (classes[7] + classes[8] + classes[9] + classes[10]) / n < 0.03,
                "7 and better under 3 %");
        helper.succeed();
    }

    /** Antique slab prices climb steeply with the grade. */
    @GameTest(template = TEMPLATE)
    public static void antiquePricesClimbSteeply(GameTestHelper helper) {
        // The first pool card priced over 100,000 cents, which is 1000 $, is used.
        CardData card = null;
        for (CardData c : AntiqueOffer.pool(DAY)) {
            if (Market.cardPrice(DAY, c, Variant.UNLIMITED) > 100_000) {
                card = c;
                break;
            }
        }
        check(card != null, "an antique card over 1000 $");
        long raw = Market.cardPrice(DAY, card, Variant.UNLIMITED);
        // Grade value 6 is a PSA 3; a one-cent tolerance absorbs rounding.
        check(Math.abs(GradePrices.slab(DAY, card, Variant.UNLIMITED, 6, false) - raw) <= 1, "PSA 3 = raw");
        // At least a factor of fifteen between a grade 3 and a grade 8 of the same antique
        check(GradePrices.slab(DAY, card, Variant.UNLIMITED, 16, false) >= raw * 15, "PSA 8 at least 15x");
        // Grade value 2 is a PSA 1 and must price below 60 % of raw.
        check(GradePrices.slab(DAY, card, Variant.UNLIMITED, 2, false) < raw * 0.6, "PSA 1 about half");
        long last = 0;
        // Every value from 2 to 20 is tried, half grades included; the price may stay level
        // between grades but never drop.
        for (int g = 2; g <= 20; g++) {
            long p = GradePrices.slab(DAY, card, Variant.UNLIMITED, g, false);
            check(p >= last, "monotonic at " + g);
            last = p;
        }
        // Scanned near-mint is 8x raw
        check(GradePrices.scanned(DAY, card, Variant.UNLIMITED, Grades.Tier.NM) == Math.round(raw * 8.0),
                "NM 8x raw");
        helper.succeed();
    }
}
