package com.obnerel.tcgpacks.card;

import java.time.LocalDate;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks that opened boosters are worth about their shop price.
 *
 * <p>It opens many packs on days sampled across each print's shop window and requires the cards
 * of a booster to average no more than {@link #MAX_RATIO} times its price.
 *
 * @see com.obnerel.tcgpacks.card.CardSet.Pull#variantIn(Variant)
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class TradeCapGameTests {

    private static final String TEMPLATE = "gametest_platform";
    /** Packs opened per booster price point. */
    private static final int OPENINGS = 3_000;
    /** Highest allowed ratio of average pack value to booster price. */
    private static final double MAX_RATIO = 1.25;

    private TradeCapGameTests() {}

    /** Average market value of an opened booster's cards on the given day. */
    static double packValue(CardSet set, Variant print, LocalDate day, long seed) {
        // A fixed seed makes each check open the same packs on every run. Each pack then takes its
        // own seed from this stream.
        RandomSource random = RandomSource.create(seed);
        double total = 0;
        for (int i = 0; i < OPENINGS; i++) {
            for (CardSet.Pull pull : set.openPack(random.nextLong(), print)) {
                // A negative price marks a print with no price. Clamping it to 0 keeps such a card
                // from lowering the average.
                total += Math.max(0,
                        Market.cardPrice(day, pull.card(), pull.variantIn(print)));
            }
        }
        // The total covers every opening, so this is the value of one pack: 3,000 packs worth
        // 900,000 in all average 300.
        return total / OPENINGS;
    }

    /**
     * Every set's booster, on three dates spread across the window each print could be bought,
     * must open into cards worth no more than 1.25x the price on the label.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void boostersAreWorthAboutTheirPriceWhileInShops(GameTestHelper helper) {
        StringBuilder violations = new StringBuilder();
        int measured = 0;
        for (CardSet set : CardSets.all()) {
            if (!set.hasBoosters()) continue;
            for (Variant print : Variant.values()) {
                CardSet.Print facts = set.has(print) ? set.print(print) : null;
                // Only prints the set has and that have a closing date give a window to sample.
                if (facts == null || facts.until() == null) continue;
                LocalDate start = facts.from();
                LocalDate end = facts.until();
                // Thirty days in, or the first day when the window is shorter than that. A 20-day
                // window samples its start.
                LocalDate early = start.plusDays(30).isAfter(end) ? start : start.plusDays(30);
                // Integer division rounds down, so a 9-day window samples start plus 4.
                LocalDate middle = start.plusDays((end.toEpochDay() - start.toEpochDay()) / 2);
                for (LocalDate day : new LocalDate[] { early, middle, end }) {
                    long price = Market.boosterPrice(day, set, print);
                    if (price <= 0) continue; // no booster price on this day
                    // Each check gets its own seed. Results stay reproducible as long as the order
                    // of sets and prints does not change.
                    double value = packValue(set, print, day, 7 + measured);
                    measured++;
                    if (value / price > MAX_RATIO) {
                        violations.append(String.format(" %s/%s %s: %.2fx;", set.id(), print.id(),
                                day, value / price));
                    }
                }
            }
        }
        // Fewer than 60 checks means sets or prints went missing. An empty run would otherwise
        // pass with no violations.
        if (measured < 60) throw new GameTestAssertException("only " + measured + " set/print/day checks");
        if (!violations.isEmpty()) {
            throw new GameTestAssertException("boosters worth more than " + MAX_RATIO + "x in the shops:"
                    + violations);
        }
        helper.succeed();
    }

    /**
     * In March 1999 each Base Set print's booster opens into cards worth between 0.5x and 1.25x
     * its price, and on release day 1st Edition #4 is at most about twice the Unlimited one.
     */
    @GameTest(template = TEMPLATE)
    public static void baseSetMarch1999(GameTestHelper helper) {
        CardSet base = CardSets.get("base1");
        LocalDate march = LocalDate.of(1999, 3, 1);
        for (Variant print : new Variant[] { Variant.FIRST_EDITION, Variant.SHADOWLESS, Variant.UNLIMITED }) {
            double value = packValue(base, print, march, 11);
            long price = Market.boosterPrice(march, base, print);
            // Unlike the window test, packs must also be worth at least half their price. A price
            // of 0 with a positive value gives an infinite ratio and fails.
            if (value / price > MAX_RATIO || value / price < 0.5) {
                throw new GameTestAssertException(String.format("base1 %s on %s: %.2fx the booster",
                        print.id(), march, value / price));
            }
        }
        CardData zard = base.card(4);
        long early = Market.cardPrice(LocalDate.of(1999, 1, 9), zard, Variant.FIRST_EDITION);
        long late = Market.cardPrice(LocalDate.of(1999, 1, 9), zard, Variant.UNLIMITED);
        // Allows 100 of slack above twice Unlimited. With Unlimited at 500, 1st Edition may reach
        // 1100.
        if (early > 2 * late + 100) {
            throw new GameTestAssertException("1st Edition #4 on release day " + early
                    + " vs Unlimited " + late);
        }
        helper.succeed();
    }
}
