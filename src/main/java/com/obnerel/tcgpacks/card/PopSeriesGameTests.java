/*
 * Checks, in NeoForge game tests, the nine seller-only sets described by SERIES: how they are
 * distributed, the rarity mix of their two-card packs, and their prices on a price-check day and
 * on a later day. Each test walks every SERIES row in order, looks the set up in CardSets and
 * compares it against that row's dates, special rarity, special card numbers, price band and
 * per-pack rates. check() throws a GameTestAssertException on the first mismatch. Pack openings
 * use seeds 1 to 20,000, so counts repeat exactly from run to run.
 */
package com.obnerel.tcgpacks.card;

import static com.obnerel.tcgpacks.card.Variant.UNLIMITED;

import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock.Counter;
import com.obnerel.tcgpacks.store.SellerOffer;
import com.obnerel.tcgpacks.village.VillageStock;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the nine Pop Series sets: 17 cards each, handed out only by sellers as
 * 2-card packs, with no box and no shop counter.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class PopSeriesGameTests {

    private static final String TEMPLATE = "gametest_platform";

    /** The day of the 2009 price check. */
    private static final LocalDate JULY_2009 = LocalDate.of(2009, 7, 1);

    /** One set: its run, the special rarity and the cards holding it, the price range of
     * those cards at the price check, the day of that check and the expected pulls per pack
     * (commons, uncommons, rares, special cards). */
    private record Series(
            String id,
            LocalDate release,
            LocalDate until,
            Rarity special,
            int[] ex,
            long min2009,
            long max2009,
            LocalDate beckett,
            double[] perPack) {
        /**
         * Shorthand for the sets with a special card. It sets the price-check day to JULY_2009 and
         * the per-pack rates to 1, 0.85, 0.125 and 0.025, which add up to 2.0, one per card of a
         * two-card pack.
         */
        Series(String id, LocalDate r, LocalDate u, Rarity special, int[] ex, long lo, long hi) {
            this(id, r, u, special, ex, lo, hi, JULY_2009, new double[] {1, 0.85, 0.125, 0.025});
        }
    }

    /** Per-pack rates of the later sets without a special card. */
    private static final double U = 0.1652892561983471;
    /**
     * R89 and U89 are the rare and uncommon rates of pop8 and pop9; with 1.5 commons they add up
     * to 2.0 per pack.
     */
    private static final double R89 = 0.1652892561983471;
    private static final double U89 = 0.3347107438016529;

    /**
     * Every row's perPack adds up to 2; e.g. pop6 has 0.8347… commons, U uncommons and 1 rare. ex
     * lists the card numbers that must carry the special rarity. Rows without a special rarity
     * have null there, an empty ex and a zero price band.
     */
    private static final List<Series> SERIES = List.of(
            // Sets with a special card: 1 common, 0.85 uncommons, 0.125 rares and 0.025
            // special cards a pack.
            new Series("pop1", LocalDate.of(2004, 9, 1), LocalDate.of(2005, 8, 31), Rarity.RARE_HOLO_EX,
                    new int[] {16, 17}, 400, 1000),
            new Series("pop2", LocalDate.of(2005, 8, 1), LocalDate.of(2006, 3, 31), Rarity.RARE_HOLO_EX,
                    new int[] {17}, 400, 1000),
            new Series("pop3", LocalDate.of(2006, 4, 1), LocalDate.of(2006, 7, 31), Rarity.RARE_HOLO_EX,
                    new int[] {17}, 100, 200),
            new Series("pop4", LocalDate.of(2006, 8, 1), LocalDate.of(2007, 2, 28), Rarity.RARE_HOLO_EX,
                    new int[] {17}, 100, 200),
            new Series("pop5", LocalDate.of(2007, 3, 1), LocalDate.of(2007, 8, 31), Rarity.RARE_HOLO_STAR,
                    new int[] {16, 17}, 400, 1500),
            // Sets without a special card; pop9's prices are checked in March 2010.
            new Series("pop6", LocalDate.of(2007, 9, 1), LocalDate.of(2008, 2, 29), null, new int[] {},
                    0, 0, JULY_2009, new double[] {0.8347107438016529, U, 1, 0}),
            new Series("pop7", LocalDate.of(2008, 3, 1), LocalDate.of(2008, 8, 31), null, new int[] {},
                    0, 0, JULY_2009, new double[] {1.5859504132231403, 0.3140495867768595, 0.1, 0}),
            new Series("pop8", LocalDate.of(2008, 9, 1), LocalDate.of(2009, 2, 28), null, new int[] {},
                    0, 0, JULY_2009, new double[] {1.5, U89, R89, 0}),
            new Series("pop9", LocalDate.of(2009, 3, 1), LocalDate.of(2009, 9, 30), null, new int[] {},
                    0, 0, LocalDate.of(2010, 3, 1), new double[] {1.5, U89, R89, 0}));

    private PopSeriesGameTests() {
    }

    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new GameTestAssertException(message);
        }
    }

    @GameTest(template = TEMPLATE)
    public static void onlySellersHandThemOut(GameTestHelper helper) {
        // For each set this checks its distribution, its print and box, its pack price from
        // release, and that it is missing from the village shop and the counters. Thirty days
        // after release it must be listed among seller collector sets but not in the ordinary
        // seller pools.
        for (Series s : SERIES) {
            String id = s.id();
            LocalDate release = s.release();
            LocalDate until = s.until();
            CardSet set = CardSets.get(id);
            check(set != null && set.cards().size() == 17, id + ": 17 cards");
            check("sellers".equals(set.distribution()) && !set.inShops(), id + ": only sellers");
            check(set.hasBoosters() && set.variants().equals(java.util.List.of(UNLIMITED)),
                    id + ": one print with packs");
            // A box price of zero or less counts as never sold; the last day of the run is probed.
            check(Market.boxPrice(until, set, UNLIMITED) <= 0, id + ": never sold as a box");
            // The day before release must have no pack price, and release day itself must have
            // one.
            check(Market.boosterPrice(release.minusDays(1), set, UNLIMITED) <= 0
                            && Market.boosterPrice(release, set, UNLIMITED) > 0,
                    id + ": pack from " + release);
            check(!VillageStock.sells(set), id + ": not in the village shop");
            check(!ShopTrade.sells(Counter.CRITTERS, set) && !ShopTrade.sells(Counter.SPORT, set)
                            && ShopTrade.boosterPrice(release.plusDays(30), set, UNLIMITED, true) <= 0,
                    id + ": no counter");
            check(SellerOffer.collectorSets(release.plusDays(30)).contains(set),
                    id + ": a seller-only set");
            check(!SellerOffer.offered(release.plusDays(30)).contains(set),
                    id + ": not in the ordinary pools");
        }
        helper.succeed();
    }

    /** Opens 20 000 seeded packs per set and counts the rarities pulled. */
    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void twoCardPacks(GameTestHelper helper) {
        // Nine sets times 20,000 packs gives 180,000 openings, run inside the 1200-tick limit on
        // the annotation.
        for (Series s : SERIES) {
            String id = s.id();
            CardSet set = CardSets.get(id);
            int packs = 20_000;
            int commons = 0, rares = 0, ex = 0, uncommons = 0;
            for (long seed = 1; seed <= packs; seed++) {
                // The seed goes straight into openPack, so each run opens the same packs.
                List<CardSet.Pull> pulls = set.openPack(seed, UNLIMITED);
                check(pulls.size() == 2, id + ": 2 cards, not " + pulls.size());
                for (CardSet.Pull p : pulls) {
                    Rarity r = p.card().rarity();
                    // The packs hold no reverse prints.
                    check(p.variantIn(UNLIMITED) == UNLIMITED, id + ": no reverse in the pack");
                    commons += r == Rarity.COMMON ? 1 : 0;
                    uncommons += r == Rarity.UNCOMMON ? 1 : 0;
                    rares += r == Rarity.RARE ? 1 : 0;
                    // This tally stays zero for rows that have no special rarity.
                    ex += (s.special() != null && r == s.special()) ? 1 : 0;
                    // When special is null, r == s.special() is false for any pulled rarity, so
                    // only common, uncommon and rare pass.
                    check(r == Rarity.COMMON || r == Rarity.UNCOMMON || r == Rarity.RARE
                                    || r == s.special(),
                            id + ": unexpected " + r);
                }
            }
            // Rates are per pack. E.g. want 0.85 uncommons over 20,000 packs is 17,000 pulls, and
            // the 0.015 band allows ±300. Rares get 0.01 (±200), and special cards 0.005: pop1's
            // 0.025 means 500 pulls, with a band of ±100.
            double[] want = s.perPack();
            check(Math.abs((double) commons / packs - want[0]) < 0.015,
                    id + ": commons per pack " + want[0] + ": " + commons);
            check(Math.abs((double) uncommons / packs - want[1]) < 0.015,
                    id + ": uncommons per pack " + want[1] + ": " + uncommons);
            check(Math.abs((double) rares / packs - want[2]) < 0.01,
                    id + ": rares per pack " + want[2] + ": " + rares);
            check(Math.abs((double) ex / packs - want[3]) < 0.005,
                    id + ": special cards per pack " + want[3] + ": " + ex);
            // For rows without a special card ex is empty, so nothing is checked here.
            for (int n : s.ex())
                check(set.card(n).rarity() == s.special(), id + " #" + n + " is the special card");
        }
        helper.succeed();
    }

    /**
     * The market: a pack at about 2.50 $ on the price check day, the special cards within
     * their range then, and packs above 20 $ today.
     */
    @GameTest(template = TEMPLATE)
    public static void pricesAsResearched(GameTestHelper helper) {
        LocalDate today = LocalDate.of(2026, 9, 1);
        for (Series s : SERIES) {
            String id = s.id();
            CardSet set = CardSets.get(id);
            // The row's price-check day: JULY_2009 for every set but pop9.
            LocalDate beckett = s.beckett();
            // A pack at the price check: about 2.50 $.
            long pack = Market.boosterPrice(beckett, set, UNLIMITED);
            // Prices are in cents, so 200 to 300 brackets 2.50 $.
            check(pack >= 200 && pack <= 300, id + ": pack 2009 about 2.50 $: " + pack);
            for (int n : s.ex()) {
                long ex = Market.cardPrice(beckett, set.card(n), UNLIMITED);
                // The band is inclusive at both ends; pop3, for example, needs 100 to 200 cents.
                check(ex >= s.min2009() && ex <= s.max2009(), id + " #" + n + " 2009: " + ex);
            }
            // Packs today above 20 $.
            check(Market.boosterPrice(today, set, UNLIMITED) > 2000, id + ": pack today above 20 $");
        }
        helper.succeed();
    }
}
