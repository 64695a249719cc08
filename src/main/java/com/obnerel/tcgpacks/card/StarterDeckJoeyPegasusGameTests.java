/*
 * Game tests for the two duel sets loaded through CardSets. The first test checks each set's own
 * facts: flags, release, card numbering and prints, rarity counts, print periods, its place in the
 * set order and its binder sizes. The second opens each set's starter deck in both prints and
 * expects exactly the 50 cards of that print, once each. The third opens the shared display in
 * both prints and expects five decks of each set. Every check throws at its first failure, so a
 * test reaches helper.succeed() only when all of its checks have passed.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.time.LocalDate;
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
 * "Starter Deck: Joey" (duel_sdj) and "Starter Deck: Pegasus" (duel_sdp): two English duel sets
 * of 50 cards each, without boosters, in a 1st Edition and an Unlimited print with their own
 * numbers ({@code SDJ-}/{@code SDP-}).
 *
 * Both decks are sold at the duel distributor from their print's release, together with a
 * shared display of 5 + 5 decks; the master and grandmaster binders cover the sets.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class StarterDeckJoeyPegasusGameTests {
    /**
     * Structure template shared by every test here; the tests use it only as a place to run.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final List<String> SETS = List.of("duel_sdj", "duel_sdp");

    /**
     * The 1st Edition window. FIRST_FROM is also expected as each set's release date and as the
     * day its 1st Edition prices must already be positive.
     */
    static final LocalDate FIRST_FROM = LocalDate.of(2003, 3, 30);
    static final LocalDate FIRST_UNTIL = LocalDate.of(2003, 11, 26);
    /**
     * The Unlimited window starts inside the 1st Edition window and ends after it, so both prints
     * overlap for a while.
     */
    static final LocalDate UNLIMITED_FROM = LocalDate.of(2003, 5, 15);
    static final LocalDate UNLIMITED_UNTIL = LocalDate.of(2004, 8, 31);

    private StarterDeckJoeyPegasusGameTests() {
    }

    /**
     * The one assertion used throughout: a GameTestAssertException fails the running test with the
     * message, and a passing check does nothing.
     */
    private static void check(boolean ok, String message) {
        if (!ok) throw new GameTestAssertException(message);
    }

    /**
     * A missing set fails the test here, so the callers never get null back.
     */
    private static CardSet set(String id) {
        CardSet set = CardSets.get(id);
        check(set != null, id + " loaded");
        return set;
    }

    @GameTest(template = TEMPLATE)
    public static void setFilesAreComplete(GameTestHelper helper) {
        for (String id : SETS) {
            CardSet set = set(id);
            // SETS holds only these two ids, so any id other than duel_sdj is given the SDP
            // prefix.
            String code = id.equals("duel_sdj") ? "SDJ" : "SDP";
            check(set.duel() && !set.hasBoosters() && set.english(), id + ": an English duel set without boosters");
            check(set.release().equals(FIRST_FROM), id + ": released " + FIRST_FROM + ": " + set.release());
            check(set.cards().size() == 50, id + ": 50 cards, not " + set.cards().size());

            // Map.equals compares entries and ignores the map class, so this EnumMap can later be
            // compared with Map.of.
            Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
            for (CardData c : set.cards()) {
                counts.merge(c.rarity(), 1, Integer::sum);
                check(c.duel() != null, id + " #" + c.number() + " has duel data");
                // printed number: the prefix plus three digits
                String printed = "%s-%03d".formatted(code, c.number());
                check(printed.equals(c.printedNumber()), id + " #" + c.number() + " printed " + printed
                        + ", got " + c.printedNumber());
                check(c.has(Variant.FIRST_EDITION) && c.has(Variant.UNLIMITED), id + " #" + c.number() + ": both prints");
                // priced from its prints' release
                check(c.prices(Variant.FIRST_EDITION).at(FIRST_FROM) > 0
                        && c.prices().at(UNLIMITED_FROM) > 0, id + " #" + c.number() + ": priced from its prints' release");
            }
            // The maps must be equal, so any fourth rarity or a missing one fails. 47 + 2 + 1 = 50
            // matches the card count.
            check(counts.equals(Map.of(Rarity.COMMON, 47, Rarity.SUPER_RARE, 2, Rarity.ULTRA_RARE, 1)),
                    id + ": 47/2/1: " + counts);
            // the Ultra Rare on top
            check(set.card(1).rarity() == Rarity.ULTRA_RARE, id + ": #1 is the Ultra Rare");

            // Each print carries its own period, which later sets the sale start of that print's
            // deck.
            CardSet.Print first = set.print(Variant.FIRST_EDITION);
            CardSet.Print unlimited = set.print(Variant.UNLIMITED);
            check(first.from().equals(FIRST_FROM) && first.until().equals(FIRST_UNTIL), id + ": 1st Edition period");
            check(unlimited.from().equals(UNLIMITED_FROM) && unlimited.until().equals(UNLIMITED_UNTIL),
                    id + ": Unlimited period");

            // indexOf returns -1 for an absent id, so a set missing from the list fails this
            // check.
            check(CardSets.ids().indexOf(id) > CardSets.ids().indexOf("duel_lon"),
                    id + ": appended behind duel_lon");
            // The Grandmaster count is 100, twice the Master's 50, one sleeve per card for each of
            // the two prints.
            check(BinderLayout.size(BinderMode.MASTER, id) == 50
                    && BinderLayout.size(BinderMode.GRANDMASTER, id) == 100, id + ": binders 50/100");
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void starterDecksHoldTheirCards(GameTestHelper helper) {
        for (String id : SETS) {
            CardSet set = set(id);
            // only the duel distributor sells them
            check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, set)
                    && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set), id + ": duel distributor only");

            for (Variant v : List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)) {
                // The 1st Edition deck id takes the "_1st" suffix, e.g. "duel_sdj_deck_1st". The
                // Unlimited deck id is plain "duel_sdj_deck".
                SealedProduct deck = CardSets.product(id + "_deck" + (v == Variant.FIRST_EDITION ? "_1st" : ""));
                // deck.set() == set is a reference check: the product must point at the same
                // CardSet instance that CardSets.get returned.
                check(deck != null && "starter".equals(deck.kind()) && deck.set() == set,
                        id + " " + v.id() + ": a starter deck");
                check(deck.from().equals(set.print(v).from()), deck.id() + ": sold from its print's release");
                // 9.99 $ on release
                check(Market.productPrice(deck.from(), deck) == 999,
                        deck.id() + ": 9.99 $ on release, got " + Market.productPrice(deck.from(), deck));

                // the loot: its print cards, each exactly once
                Map<Integer, Integer> got = new HashMap<>();
                // The stack is built with seed 1 and opened with seed 2, so every run sees the
                // same contents.
                for (ItemStack s : SealedProductItem.contents(SealedProductItem.stack(deck, RandomSource.create(1)),
                        RandomSource.create(2))) {
                    CardRef ref = CardItem.refOf(s);
                    // Every stack must be a card of this set in the print under test.
                    // variantOrUnlimited maps a card without a variant to UNLIMITED.
                    check(ref != null && id.equals(ref.set()) && ref.variantOrUnlimited() == v,
                            deck.id() + ": only its cards: " + s);
                    // Stack counts are added up, so one stack of two copies records a 2 and fails
                    // the once-each check.
                    got.merge(ref.number(), s.getCount(), Integer::sum);
                }
                // With 50 distinct numbers each seen once, and the set holding exactly 50 cards,
                // every card of the print is present.
                check(got.size() == 50 && got.values().stream().allMatch(n -> n == 1),
                        deck.id() + ": cards 1-50 once each: " + got);
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void sharedDisplayHoldsFivePlusFive(GameTestHelper helper) {
        for (Variant v : List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)) {
            String suffix = v == Variant.FIRST_EDITION ? "_1st" : "";
            // The display is looked up only under the duel_sdj id, yet it must hold decks of both
            // sets.
            SealedProduct display = CardSets.product("duel_sdj_display" + suffix);
            check(display != null && "deck_display".equals(display.kind()), v.id() + ": a deck display");
            // The counter check goes through the display's set, not through the display itself.
            check(ShopTrade.sells(TcgShopBlock.Counter.DUEL, display.set()), display.id() + " at the duel distributor");

            // 99.90 $ at release
            check(Market.productPrice(display.from(), display) == 9990,
                    display.id() + ": 99.90 $ on release, got " + Market.productPrice(display.from(), display));
            // a collectors' piece today
            check(Market.productPrice(LocalDate.of(2026, 9, 1), display) > 99900,
                    display.id() + ": a collectors' piece today");

            // 5 + 5 decks of both sets
            Map<String, Integer> decks = new HashMap<>();
            // Fixed seeds 3 and 4 make the opening repeatable. Any item that is not a sealed
            // product fails the test.
            for (ItemStack s : SealedProductItem.contents(SealedProductItem.stack(display, RandomSource.create(3)),
                    RandomSource.create(4))) {
                SealedProduct p = SealedProductItem.productOf(s);
                check(p != null, display.id() + ": only decks: " + s);
                decks.merge(p.id(), s.getCount(), Integer::sum);
            }
            // The exact map allows only the two deck ids with the same print suffix as the
            // display, five copies each.
            check(decks.equals(Map.of("duel_sdj_deck" + suffix, 5, "duel_sdp_deck" + suffix, 5)),
                    display.id() + ": 5 + 5: " + decks);
        }
        helper.succeed();
    }
}
