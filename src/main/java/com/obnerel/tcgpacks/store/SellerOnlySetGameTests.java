/*
 * Checks that one card set reaches players only through sellers: its set file and card data, that
 * every other ordinary set stays with the distributors, that no counter or sealed listing offers
 * it, and how often seller lots carry it. Most tests read the set through f1 and fail through the
 * shared check helper before calling succeed. The seller test builds lots with SellerOffer.lot
 * under chosen settings and seeds, then reduces each lot's wares to set ids with setsOf and setOf.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlock;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxContents;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A set no distributor lists is brought only by sellers: no counter sells it or its sealed products,
 * the other sets stay with the distributors, and seller lots carry it at the collector share.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SellerOnlySetGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String F1 = "f1_1991pt";
    /**
     * Value ceiling passed to every lot; each collector lot's total must fall in (0, CAP].
     */
    private static final long CAP = 500000L;

    private SellerOnlySetGameTests() {}

    /**
     * Delegates to the store tests' assertion, so failures report the same way in both classes.
     */
    private static void check(boolean ok, String what) { StoreGameTests.check(ok, what); }

    /**
     * Looks the set up by id and asserts it is loaded before any test reads it.
     */
    private static CardSet f1() {
        CardSet set = CardSets.get(F1);
        check(set != null, F1 + " is loaded");
        return set;
    }

    @GameTest(template = TEMPLATE)
    public static void formulaOneSetFile(GameTestHelper helper) {
        CardSet set = f1();

        // The set must be a sport set of its own game, distributed by sellers and not in shops.
        check("formula1".equals(set.game()) && set.sport(), "a sports set of its own game: " + set.game());
        check("sellers".equals(set.distribution()) && !set.inShops(), "only sellers bring it");
        check(set.cards().size() == 200 && set.hasBoosters(), "200 cards and packs: " + set.cards().size());

        // The sport info of the cards.
        CardSet.SportInfo senna = set.sportInfo(1);
        // Card numbers index sportInfo, so #1 must carry player, team and position, and #26 the
        // rookie flag.
        check(senna != null && "Ayrlo Sennaro".equals(senna.player()) && "McLorne".equals(senna.team())
                && "Driver".equals(senna.position()), "#1 Ayrlo Sennaro, McLorne, Driver");
        check(set.sportInfo(26).rookie() && "Mikko Haakala".equals(set.sportInfo(26).player()),
                "#26 Hakkinen RC");

        // One rookie card, and 36 packs a box.
        long rookies = set.cards().stream().filter(c -> c.sport() != null && c.sport().rookie()).count();
        // Among the 200 cards exactly one is flagged rookie, so no other card may set it.
        check(rookies == 1, "one rookie card: " + rookies);
        check(set.box() != null && set.box().packs() == 36, "36 packs a box");

        // One fixed day on which the rookie's unlimited price must exceed that of a common card.
        LocalDate day = LocalDate.of(2000, 6, 1);
        check(set.card(26).prices(Variant.UNLIMITED).at(day)
                        > set.card(3).prices(Variant.UNLIMITED).at(day),
                "the rookie is worth more than a common");
        // The set prints a single variant, so the variant list must equal exactly that one.
        check(set.variants().equals(List.of(Variant.UNLIMITED)), "one print, no parallels: " + set.variants());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void otherSetsStayInTheShops(GameTestHelper helper) {
        // Counts the sets checked, after skipping this set, two other ids, antique sets and ids
        // starting with "pop"; at least 20 must remain, so the exclusions can't quietly empty the
        // loop.
        int n = 0;
        for (CardSet set : CardSets.all()) {
            if (set.id().equals(F1) || set.id().equals("jp_si1") || set.id().equals("jp_vending")
                    || set.antique() || set.id().startsWith("pop")) continue;
            check(set.inShops() && "stores".equals(set.distribution()),
                    set.id() + " is sold by the distributors");
            n++;
        }
        check(n >= 20, n + " other sets");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void noDistributorSellsIt(GameTestHelper helper) {
        CardSet set = f1();

        // On several dates it has a market price, but no counter offers packs or boxes.
        for (LocalDate day : List.of(
                LocalDate.of(1991, 11, 1), LocalDate.of(1992, 6, 1),
                LocalDate.of(1999, 3, 1), LocalDate.of(2010, 1, 1))) {
            // The market still prices packs on each date, so the missing counter offers come from
            // distribution, not from a lack of price data.
            check(Market.boosterPrice(day, set, Variant.UNLIMITED) > 0, "it has a market price on " + day);
            // Each date is tried at both counters; a negative price is read as no offer.
            for (boolean unlimited : new boolean[] { false, true }) {
                check(ShopTrade.boosterPrice(day, set, Variant.UNLIMITED, unlimited) < 0,
                        "no packs on " + day + (unlimited ? " at the unlimited counter" : ""));
                check(ShopTrade.boxPrice(day, set, Variant.UNLIMITED, unlimited) < 0,
                        "no boxes on " + day + (unlimited ? " at the unlimited counter" : ""));
            }
        }
        check(!ShopTrade.sells(true, set) && !ShopTrade.sells(false, set), "no counter lists it");
        // Uses the test world's level rather than a fixed date.
        check(!Market.inStores(helper.getLevel(), set, Variant.UNLIMITED), "never 'in the shops'");
        // Not at the unlimited counter in the test world either.
        check(ShopTrade.boosterPrice(helper.getLevel(), set, Variant.UNLIMITED, true) < 0,
                "not at the unlimited counter in the test world");

        // No sealed product of the set is listed.
        for (SealedProduct p : CardSets.products())
            check(p.set() == null || !p.set().id().equals(F1),
                    "no sealed products of it at the distributors");
        helper.succeed();
    }

    /**
     * Reduces a lot to the sorted ids of the sets it holds, unpacking containers first: bulk box
     * contents, card box entries, binder cards, cabinet items, and otherwise the stack itself. The
     * TreeSet keeps failure messages in a stable order.
     */
    private static Set<String> setsOf(List<SellerOffer.Ware> wares) {
        Set<String> out = new TreeSet<>();
        for (SellerOffer.Ware w : wares) {
            ItemStack g = w.stack();
            CardBoxContents box = g.get(ModComponents.CARD_BOX.get());
            BinderData binder = Binder.data(g);
            StorageCabinetContents cabinet = g.get(ModComponents.STORAGE_CABINET.get());
            List<ItemStack> bulk = BulkBoxBlock.contents(g);

            if (bulk != null) bulk.forEach(s -> out.add(setOf(s)));
            else if (box != null) box.entries().forEach(e -> out.add(e.card().set()));
            else if (binder != null) binder.cards().forEach(e -> out.add(e.card().set()));
            else if (cabinet != null) cabinet.items().forEach(s -> out.add(setOf(s)));
            else out.add(setOf(g));
        }
        return out;
    }

    /**
     * Tries card, booster pack, booster box and sealed product in that order; anything else yields
     * "?" plus the item, which never matches a set id but still shows in messages.
     */
    private static String setOf(ItemStack s) {
        CardData card = CardItem.cardOf(s);
        if (card != null) return card.set().id();
        CardSet set = BoosterPackItem.setOf(s);
        if (set == null) set = BoosterBoxItem.setOf(s);
        if (set == null && SealedProductItem.productOf(s) != null)
            set = SealedProductItem.productOf(s).set();
        return set == null ? "?" + s.getItem() : set.id();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void sellersBringItNowAndThen(GameTestHelper helper) {
        // A fixed day on which the set must already count as seller-only.
        LocalDate day = LocalDate.of(1998, 1, 1);

        // It counts as a seller-only set and stays out of the ordinary pools.
        check(SellerOffer.collectorSets(day).stream().anyMatch(s -> s.id().equals(F1)),
                "counted as seller-only set");
        check(SellerOffer.offered(day).stream().noneMatch(s -> s.id().equals(F1)),
                "not in the ordinary pools");

        SellerOffer.Settings d = SellerOffer.Settings.DEFAULT;
        check(d.collectorShare() == 0.05, "default share");

        // With a collector share of 1, each collector type brings only this set.
        for (SellerOffer.Type type : SellerOffer.COLLECTOR_TYPES) {
            // Of the three type weights, only the one at the tested type's position is 1, and the
            // last argument is 1; every lot must then be that type and hold this set alone.
            SellerOffer.Settings only = new SellerOffer.Settings(
                    0, 0,
                    type == SellerOffer.Type.COLLECTION ? 1 : 0,
                    type == SellerOffer.Type.ATTIC ? 1 : 0,
                    type == SellerOffer.Type.SEALED ? 1 : 0,
                    0, d.bulkMin(), d.bulkMax(), d.collectionMin(), d.collectionMax(),
                    d.sealedShare(), d.scanned(), 1);
            // A separate reproducible seed per type, so a failure can be replayed.
            RandomSource random = RandomSource.create(77 + type.ordinal());
            for (int i = 0; i < 40; i++) {
                SellerOffer.Lot lot = SellerOffer.lot(day, random, only, CAP);
                check(lot.type() == type && setsOf(lot.wares()).equals(Set.of(F1)),
                        type.id() + " with share 1: only " + F1 + ", got "
                        + lot.type().id() + " " + setsOf(lot.wares()));
                // A lot must be worth something and stay within the cap.
                check(lot.total() > 0 && lot.total() <= CAP,
                        type.id() + ": worth " + lot.total());
            }
        }

        // A collector share of zero keeps it out of every lot.
        RandomSource none = RandomSource.create(5);
        // With the share at 0, 1500 lots from one random stream must never include this set.
        for (int i = 0; i < 1500; i++) {
            SellerOffer.Lot lot = SellerOffer.lot(day, none, d.withCollectorShare(0), CAP);
            check(!setsOf(lot.wares()).contains(F1), "share 0: never " + F1);
        }

        // At the default share it shows up now and then, the same way for the same seed.
        long seed = -1;
        // hits counts lots holding any seller-only set; n counts all lots drawn.
        int hits = 0, n = 0;
        for (LocalDate when : List.of(day, LocalDate.of(2005, 6, 1))) {
            for (int i = 0; i < 2000; i++) {
                // Distinct seeds per day and index, so each lot draws from its own stream and the
                // run is deterministic.
                long s = when.toEpochDay() * 1000 + i;
                SellerOffer.Lot lot = SellerOffer.lot(when, RandomSource.create(s), d, CAP);
                n++;
                Set<String> only = new HashSet<>();
                // The seller-only ids are taken for each lot's own date, so any such set counts as
                // a hit, not just this one.
                SellerOffer.collectorSets(when).forEach(cs -> only.add(cs.id()));
                if (setsOf(lot.wares()).stream().anyMatch(only::contains)) {
                    hits++;
                    // A hit is one of the collector types and holds that set alone.
                    check(SellerOffer.COLLECTOR_TYPES.contains(lot.type())
                                    && setsOf(lot.wares()).size() == 1,
                            "a seller-only lot is one of the collector types and one set: "
                                    + lot.type().id() + " " + setsOf(lot.wares()));
                    // Keeps the first hitting seed; -1 means none found yet.
                    if (seed < 0) seed = s;
                }
            }
        }
        // Two dates times 2000 lots give n = 4000, so the bounds below need more than 48 and fewer
        // than 160 hits.
        double share = (double) hits / n;
        TCGPacks.LOGGER.info("[seller-only sets] {} of {} lots ({}) hold a seller-only set",
                hits, n, share);
        check(share > 0.012 && share < 0.040, "about 2.4 % of the lots: " + share);
        // Without a hit there is no seed to replay, so this must hold before the replay.
        check(seed >= 0, "some seed brings it");

        LocalDate when = LocalDate.ofEpochDay(seed / 1000);
        // Two lots from fresh randoms with the same seed must match in type, total, ware count and
        // sets, and hold one set.
        SellerOffer.Lot a = SellerOffer.lot(when, RandomSource.create(seed), d, CAP);
        SellerOffer.Lot b = SellerOffer.lot(when, RandomSource.create(seed), d, CAP);
        check(a.type() == b.type() && a.total() == b.total() && a.wares().size() == b.wares().size()
                        && setsOf(a.wares()).equals(setsOf(b.wares()))
                        && setsOf(a.wares()).size() == 1,
                "the same seed brings the same lot");
        helper.succeed();
    }
}
