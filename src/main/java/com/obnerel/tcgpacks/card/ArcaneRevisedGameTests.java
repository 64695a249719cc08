/*
 * Runs NeoForge game tests against the arcane_3ed set as the mod loads it. They check card counts
 * and per-card data, the single print run and its prices, and booster contents sampled over many
 * seeded packs. They also check the starter deck and its display, the case of displays, and the
 * binder sizes. Every test gets the set through set() and asserts with check(), and it calls
 * helper.succeed() only after every check has passed. Random sources are built from fixed seeds,
 * so a failing run draws the same packs and decks again.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.time.LocalDate;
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
 * Game tests for {@code arcane_3ed}: the set file, the print sheets its boosters draw from,
 * the starter decks and their display, the display case and the binders.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ArcaneRevisedGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String ID = "arcane_3ed";
    /**
     * Sample size for the booster statistics: at 20,000 packs each rare is expected about 165
     * times (20000 / 121).
     */
    private static final int PACKS = 20_000;

    private ArcaneRevisedGameTests() {}

    /**
     * Turns a false condition into a game-test failure carrying the message, so a test stops at
     * its first failing check and later checks never run.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Fails the test unless the set exists and is flagged arcane, so callers can use the returned
     * set without a null check.
     */
    private static CardSet set() {
        CardSet set = CardSets.get(ID);
        check(set != null && set.arcane(), ID + " is an arcane set in the mod");
        return set;
    }

    /**
     * merge starts each rarity at 1 and adds 1 for every further card, so a rarity with no cards
     * is absent and callers read it with getOrDefault(..., 0).
     */
    private static Map<Rarity, Integer> count(CardSet set) {
        Map<Rarity, Integer> out = new HashMap<>();
        for (CardData c : set.cards()) out.merge(c.rarity(), 1, Integer::sum);
        return out;
    }

    /* ---- the set file ---- */

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        var n = count(set);
        // The four rarity counts add up to 306 (121 + 95 + 75 + 15), so a card of any other rarity
        // also fails this check.
        check(set.cards().size() == 306
                        && n.getOrDefault(Rarity.RARE, 0) == 121
                        && n.getOrDefault(Rarity.UNCOMMON, 0) == 95
                        && n.getOrDefault(Rarity.COMMON, 0) == 75
                        && n.getOrDefault(Rarity.BASIC_LAND, 0) == 15,
                "counts " + n);
        for (int nr = 1; nr <= 306; nr++) {
            CardData c = set.card(nr);
            // This check runs before the next line dereferences c.arcane(), so a missing card
            // fails with its number and not with a NullPointerException.
            check(c != null && c.arcane() != null && c.duel() == null && c.sport() == null, "#" + nr);
            check(c.rarity() != Rarity.BASIC_LAND || "land".equals(c.arcane().kind()), "#" + nr + ": basic lands are lands");
            // only basic lands may carry a group, and then only "island"
            String g = set.groupOf(nr);
            check(g == null || ("island".equals(g) && c.rarity() == Rarity.BASIC_LAND), "#" + nr + ": group " + g);
        }
        check(set.release().equals(LocalDate.of(1994, 4, 11)), "release " + set.release());
        // The set has only the UNLIMITED print, and the shop dates checked below are read from
        // that print.
        check(set.variants().size() == 1 && set.print(Variant.UNLIMITED) != null
                && set.print(Variant.UNLIMITED).until().equals(LocalDate.of(1995, 4, 15)),
                "one print until 15.04.1995");
        // Only the arcane counter may sell the set, and the critters counter is tested as the
        // negative case.
        check(ShopTrade.sells(TcgShopBlock.Counter.ARCANE, set) && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set),
                "only at the arcane distributor");
        // Prices are whole cents held in a long, so 245 means 2.45 $ a booster on release day.
        check(Market.boosterPrice(set.release(), set, Variant.UNLIMITED) == 245L,
                "2.45 $ on release, got " + Market.boosterPrice(set.release(), set, Variant.UNLIMITED));
        // inStores is probed at one day before the print's until() and one day after it,
        // bracketing the end of the print.
        check(set.print(Variant.UNLIMITED).inStores(LocalDate.of(1995, 4, 1))
                        && !set.print(Variant.UNLIMITED).inStores(LocalDate.of(1995, 5, 1)),
                "in stores until mid-April 1995");
        helper.succeed();
    }

    /* ---- the boosters keep their sheets of the revised set ---- */

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void packsFollowThePrintSheets(GameTestHelper helper) {
        CardSet set = set();
        // String.hashCode is fixed by the Java spec, so seeding from the ID gives the same 20,000
        // packs on every run.
        RandomSource random = RandomSource.create(ID.hashCode());
        Map<Integer, Integer> rares = new HashMap<>();
        int lands = 0;
        for (int i = 0; i < PACKS; i++) {
            var pack = set.openPack(random);
            check(pack.size() == 15, "15 cards, got " + pack.size());
            int r = 0, u = 0, c = 0;
            for (CardSet.Pull p : pack) {
                Rarity rar = p.card().rarity();
                r += rar == Rarity.RARE ? 1 : 0;
                u += rar == Rarity.UNCOMMON ? 1 : 0;
                c += rar == Rarity.COMMON ? 1 : 0;
                lands += rar == Rarity.BASIC_LAND ? 1 : 0;
            }
            // Exactly one rare is required, while uncommons and commons are only bounded above,
            // since basic lands can fill some of the other places.
            check(r == 1 && u <= 3 && c <= 11, "sheets 1/3/11, got " + r + "/" + u + "/" + c);
            // The rare is expected in the last of the 15 places (index 14), so only that slot
            // feeds the per-rare tally.
            var last = pack.get(14);
            check(last.card().rarity() == Rarity.RARE, "the rare slot holds a rare");
            rares.merge(last.card().number(), 1, Integer::sum);
        }
        // one rare a pack, each of the 121 rares equally likely
        double expected = PACKS / 121.0;
        // A rare that was never drawn has no map entry, so this size check catches it before the
        // per-rare bounds run.
        check(rares.size() == 121, "every rare drawn, got " + rares.size());
        for (var e : rares.entrySet()) {
            check(e.getValue() > expected * 0.6 && e.getValue() < expected * 1.45,
                    "#" + e.getKey() + ": about 1 in 121 packs, got " + e.getValue() + " of " + PACKS);
        }
        // basic lands expected per pack
        double perPack = lands / (double) PACKS;
        // The mean over all 20,000 packs must lie within an absolute 0.08 lands of this value.
        double want = 4.8264462809917354;
        check(Math.abs(perPack - want) < 0.08, "lands per pack " + perPack + ", expected " + want);
        helper.succeed();
    }

    /* ---- starters and the display they ship in ---- */

    @GameTest(template = TEMPLATE)
    public static void starterDecksDrawFromTheSheets(GameTestHelper helper) {
        CardSet set = set();
        SealedProduct deck = CardSets.product(ID + "_starter");
        // The starter must point to this very set instance and must draw 60 cards.
        check(deck != null && "starter".equals(deck.kind()) && deck.set() == set && deck.drawCount() == 60, "a starter deck");
        // Priced on its first sale day, deck.from(), where 795 cents is 7.95 $.
        check(Market.productPrice(deck.from(), deck) == 795L, "7.95 $ on release, got " + Market.productPrice(deck.from(), deck));
        int lands = 0, decks = 200;
        for (long seed = 1; seed <= decks; seed++) {
            // Each of the 200 seeds seals a new deck and opens it with a second source, seed * 31,
            // so the sealing draws and the opening draws differ. Cards are tallied by getCount
            // because one stack can hold several copies.
            var contents = SealedProductItem.contents(SealedProductItem.stack(deck, RandomSource.create(seed)), RandomSource.create(seed * 31));
            int total = 0, r = 0, u = 0;
            for (ItemStack s : contents) {
                CardRef ref = CardItem.refOf(s);
                check(ref != null && ID.equals(ref.set()), "only its own cards: " + s);
                CardData c = set.card(ref.number());
                total += s.getCount();
                r += c.rarity() == Rarity.RARE ? s.getCount() : 0;
                u += c.rarity() == Rarity.UNCOMMON ? s.getCount() : 0;
                lands += c.rarity() == Rarity.BASIC_LAND ? s.getCount() : 0;
            }
            // 60 cards a deck, two of them rares and at most 13 uncommons
            check(total == 60 && r == 2 && u <= 13, "60 cards, 2 R / at most 13 U, got " + total + "/" + r + "/" + u);
        }
        double perDeck = lands / (double) decks;
        // Basic lands are checked only as an average over all 200 decks, so a single deck is not
        // held to the 17.0 to 23.5 range.
        check(perDeck > 17.0 && perDeck < 23.5, "about 20 basic lands a deck, got " + perDeck);

        // the display of ten starter decks
        SealedProduct display = CardSets.product(ID + "_starter_display");
        // The display lists one product entry with a count of 10, and opening it must give ten
        // sealed stacks that each carry the starter's id.
        check(display != null && display.products().size() == 1 && display.products().get(0).count() == 10, "starter display of 10 decks");
        var inside = SealedProductItem.contents(SealedProductItem.stack(display, RandomSource.create(3)), RandomSource.create(4));
        check(inside.size() == 10 && inside.stream().allMatch(s ->
                SealedProductItem.productOf(s) != null && deck.id().equals(SealedProductItem.productOf(s).id())),
                "ten sealed starter decks");
        // 7950 cents is exactly ten starter decks at 795 cents.
        check(Market.productPrice(display.from(), display) == 7950L, "79.50 $ on release, got " + Market.productPrice(display.from(), display));
        helper.succeed();
    }

    /* ---- a display case, and the binder masters ---- */

    @GameTest(template = TEMPLATE)
    public static void displayCaseAndBinder(GameTestHelper helper) {
        CardSet set = set();
        // boxPacks with a fixed seed must give 36 distinct pack values, so no two packs in a
        // display are the same.
        check(set.box() != null && set.box().packs() == 36, "36 boosters a display");
        List<Long> packs = set.boxPacks(7L);
        check(packs.size() == 36 && new HashSet<>(packs).size() == 36, "36 different packs");
        SealedProduct c = CardSets.product(ID + "_case_unlimited");
        check(c != null && "case".equals(c.kind()) && c.boxCount() == 6, "a case of 6 displays");
        // a few days into the print, a case costs six displays plus 15 %
        LocalDate day = set.print(Variant.UNLIMITED).from().plusDays(5);
        long box = Market.boxPrice(day, set, Variant.UNLIMITED);
        check(box > 0 && Market.productPrice(day, c) == Math.round(6L * box * 1.15),
                c.id() + ": 6 displays + 15 %");
        // Every item from the case must be a display of this set in the UNLIMITED variant, and its
        // BOOSTER_SEED value is collected to check that the six displays differ.
        var got = SealedProductItem.contents(SealedProductItem.stack(c, RandomSource.create(5)), RandomSource.create(6));
        Set<Long> seeds = new HashSet<>();
        for (ItemStack s : got) {
            check(BoosterBoxItem.setOf(s) == set && BoosterPackItem.variantOf(s) == Variant.UNLIMITED, c.id() + ": " + s);
            seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
        }
        check(got.size() == 6 && seeds.size() == 6, "six displays with six seeds");

        // Both binder modes must lay out all 306 cards.
        check(BinderLayout.size(BinderMode.MASTER, ID) == 306
                        && BinderLayout.size(BinderMode.GRANDMASTER, ID) == 306,
                "binders 306");
        helper.succeed();
    }
}
