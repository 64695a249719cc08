/*
 * Game tests for si1, a set sold only as a binder collection. They check the card list and prices,
 * what the collection holds and what it costs over time, that the wholesaler lists the collection
 * but no boosters, and the binder sizes. The private set() and product() helpers fail the test
 * when data is missing. product() also requires the collection to point at the very CardSet
 * instance that CardSets returns. The collection is opened with three seeds to show its contents
 * do not vary with the random source.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashMap;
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
 * Southern Islands (si1): keine Booster, nur die Binder-Collection mit den 18 Karten des Sets und
 * drei Unlimited-Boostern (1x neo1, 2x neo2). Das Set hat nur den einen Unlimited-Print.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SouthernIslandsGameTests {

    private SouthernIslandsGameTests() {}

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "si1";
    private static final String PRODUCT = "si1_collection";

    private static void check(boolean ok, String msg) {
        if (!ok) throw new GameTestAssertException(msg);
    }

    /** Die sechs Holo-Karten des Sets. */
    private static final Set<Integer> HOLOS = Set.of(1, 4, 7, 11, 14, 17);

    /**
     * Fails instead of returning null, so callers can use the result directly.
     */
    private static CardSet set() {
        CardSet s = CardSets.get(SET);
        check(s != null, SET + " loaded");
        return s;
    }

    private static SealedProduct product() {
        var p = CardSets.product(PRODUCT);
        // The == comparison requires the same CardSet object that CardSets.get returns, not merely
        // an equal one.
        check(p != null && p.set() == set(), PRODUCT + " loaded and belongs to " + SET);
        return p;
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        check(set.name().equals("Tropic Isles")
                && set.release().equals(LocalDate.of(2001, 7, 31)), "name and release");
        // Kein Booster, kein Display, keine Waage.
        check(!set.hasBoosters() && set.box() == null && set.weight() == null,
                "no boosters, no box, no scale");
        // The set must be flagged English, not modern, and critters.
        check(set.english() && !set.modern() && set.critters(), "classic English critter set");

        check(set.cards().size() == 18, "18 cards, not " + set.cards().size());
        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            // Nur der eine Unlimited-Print.
            check(c.variants().equals(List.of(Variant.UNLIMITED)),
                    "#" + c.number() + " only the one print: " + c.variants());
            // Numbers listed in HOLOS must be Rare Holo, and every other number must be Rare.
            check(c.rarity() == (HOLOS.contains(c.number()) ? Rarity.RARE_HOLO : Rarity.RARE),
                    "#" + c.number() + " " + c.rarity());

            // Preis ab dem Release-Tag.
            check(c.prices().at(set.release()) > 0, "#" + c.number() + " priced from the release day");
            // A null belongsTo marks a regular set card; a promo would name what it belongs to.
            check(c.belongsTo() == null, "#" + c.number() + " is a set card, not a promo");
            counts.merge(c.rarity(), 1, Integer::sum);
        }
        // 12 Rare, 6 Rare Holo.
        check(counts.equals(Map.of(Rarity.RARE_HOLO, 6, Rarity.RARE, 12)), "6 holos, 12 rares: " + counts);

        // Im Oktober 2001: #1 für 4 $, #2 für 0,75 $.
        var oct2001 = LocalDate.of(2001, 10, 1);
        // Market prices are in cents, so 400 and 75 match the dollar amounts in the comment above.
        check(Market.cardPrice(oct2001, CardSets.card(SET, 1), Variant.UNLIMITED) == 400,
                "Mew 4 $ in Oct. 2001");
        check(Market.cardPrice(oct2001, CardSets.card(SET, 2), Variant.UNLIMITED) == 75,
                "Crestwing 0.75 $ in Oct. 2001");
        // The day before release has no price, which shows as a negative value.
        check(Market.cardPrice(LocalDate.of(2001, 7, 30), CardSets.card(SET, 1), Variant.UNLIMITED)
                < 0, "nothing before release");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void collectionHoldsExactlyTheSet(GameTestHelper helper) {
        var p = product();
        check(p.kind().equals("binder_collection"), "a binder collection");
        check(p.from().equals(LocalDate.of(2001, 7, 31)), "on sale from the release day");
        check(p.cardCount() == 18 && p.boosterCount() == 3, "18 cards and 3 boosters");
        // 1x neo1 + 2x neo2, alle Unlimited.
        check(p.boosters().size() == 2
                && p.boosters().stream().anyMatch(b -> b.set().equals("neo1")
                    && b.variant() == Variant.UNLIMITED && b.count() == 1)
                && p.boosters().stream().anyMatch(b -> b.set().equals("neo2")
                    && b.variant() == Variant.UNLIMITED && b.count() == 2),
                "boosters 1x neo1 + 2x neo2 Unlimited: " + p.boosters());

        // Inhalt: jede der 18 Karten genau einmal, dazu die 3 Booster.
        for (long seed : new long[]{1, 2, 77}) {
            // The same seed builds the stack and opens it. Each of the three seeds must give
            // exactly the same contents.
            var stack = SealedProductItem.stack(p, RandomSource.create(seed));
            List<ItemStack> got = SealedProductItem.contents(stack,
                    RandomSource.create(seed));

            Map<Integer, Integer> cards = new HashMap<>();
            int boosters = 0;
            Map<String, Integer> bySet = new HashMap<>();
            for (var s : got) {
                // A stack counts as a booster when setOf finds a set; anything else must be a si1
                // card in its one print.
                if (BoosterPackItem.setOf(s) != null) {
                    boosters += s.getCount();
                    check(BoosterPackItem.variantOf(s)
                            == Variant.UNLIMITED, "Unlimited boosters: " + s);
                    bySet.merge(BoosterPackItem.setOf(s).id(), s.getCount(), Integer::sum);
                } else {
                    var c = CardItem.cardOf(s);
                    check(c != null && c.set().id().equals(SET), "only Tropic Isles cards: " + s);
                    check(CardItem.variantOf(s) == Variant.UNLIMITED, "the one print");
                    // Copies are summed per card number across stacks. Eighteen keys each with 1
                    // therefore means no card is missing or duplicated.
                    cards.merge(c.number(), s.getCount(), Integer::sum);
                }
            }
            check(boosters == 3, "3 boosters, not " + boosters);
            check(bySet.equals(Map.of("neo1", 1, "neo2", 2)), "1 Nova Dawn + 2 Nova Quest: " + bySet);
            check(cards.size() == 18 && cards.values().stream().allMatch(n -> n == 1), "every card once: " + cards);
        }

        // Am 01.08.2001 für 19,99 $ in den Shops.
        check(Market.productPrice(LocalDate.of(2001, 8, 1), p) == 1999, "19.99 $ in the shops");
        // A negative price means the product is not yet available.
        check(Market.productPrice(LocalDate.of(2001, 7, 30), p) < 0, "not before release");
        // Heute ein Sammlerstück.
        check(Market.productPrice(LocalDate.of(2026, 9, 1), p) > 100000, "a collector's item today");
        helper.succeed();
    }

    /** Der Großhändler führt die Collection, aber keine Booster des Sets. */
    @GameTest(template = TEMPLATE)
    public static void wholesalerSellsTheCollectionNotBoosters(GameTestHelper helper) {
        CardSet set = set();
        var p = product();

        // Kein Booster: kein Tab, kein Preis.
        check(set.variants().isEmpty() || !set.hasBoosters(), "no booster tab (hasBoosters false)");
        // Accepts both zero and a missing (negative) price as no booster price.
        check(Market.boosterPrice(LocalDate.of(2001, 8, 1), set, Variant.UNLIMITED)
                <= 0, "no booster price");
        // These four dates bracket the retail window: on sale 2001-08-01 and 2002-12-31, but not
        // the day before release or 2003-01-01.
        check(p.inStores(LocalDate.of(2001, 8, 1)) && p.inStores(LocalDate.of(2002, 12, 31)),
                "on sale 2001-2002");
        check(!p.inStores(LocalDate.of(2001, 7, 30)) && !p.inStores(LocalDate.of(2003, 1, 1)),
                "not before or after");
        // The collection must appear in the CardSets product list that the wholesaler offers.
        check(CardSets.products().contains(p), "in the product list of the wholesaler");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        // 18 Sleeves in beiden Modi, keine Promos.
        check(BinderLayout.size(BinderMode.MASTER, SET)
                == 18, "Master 18");
        check(BinderLayout.size(BinderMode.GRANDMASTER, SET)
                == 18, "Grandmaster 18");
        // With no promos, the Grandmaster layout adds nothing to the Master layout, which is why
        // both sizes are 18.
        check(CardSets.promosOf(SET).isEmpty(), "no promos");
        helper.succeed();
    }
}
