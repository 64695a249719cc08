/*
 * Runs NeoForge game tests against arcane_drk. They cover per-card data and sheet groups, the two
 * 121-place print sheets, and the release, single print, shop counter and booster price. They then
 * compare sampled booster contents with the sheet layout, and finally check the display, the case
 * and the binder. The sheet model lives in commonSheet and places, which both setFileIsComplete
 * and packsFollowTheSheets use, so the two tests change together. check() throws a
 * GameTestAssertException at the first false condition, and helper.succeed() runs only after every
 * check has passed.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for {@code arcane_drk}: 119 cards printed on two sheets of 121 places each,
 * the common sheet holding the commons and one uncommon (C1), the other sheet the rest.
 * Also checks the release, shop price, the display case and the binder.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ArcaneTheDarkGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String ID = "arcane_drk";
    private static final int PACKS = 20_000;
    /**
     * Number of the one uncommon printed on the common sheet, where it takes a single place and
     * not the two that other uncommons take.
     */
    private static final int C1 = 117;

    private ArcaneTheDarkGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    private static CardSet set() {
        CardSet set = CardSets.get(ID);
        check(set != null && set.arcane(), ID + " is an arcane set in the mod");
        return set;
    }

    /** Whether a card is on the common sheet: every common, and of the uncommons only C1. */
    private static boolean commonSheet(CardData c) {
        // Rares and all uncommons except C1 belong to the other sheet.
        return c.rarity() == Rarity.COMMON || c.number() == C1;
    }

    /** How many places the card takes on its sheet. */
    private static int places(CardData c) {
        // C1 is tested first because it is an uncommon that still takes one place.
        if (c.number() == C1) return 1;
        // Commons take 3 places, uncommons 2 and rares 1. So 40 commons * 3 + C1 = 121 places on
        // the common sheet, and 43 uncommons * 2 + 35 rares = 121 on the other.
        return c.rarity() == Rarity.COMMON ? 3 : c.rarity() == Rarity.UNCOMMON ? 2 : 1;
    }

    /* ---- the set file itself ---- */

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        Map<Rarity, Integer> n = new HashMap<>();
        int common = 0, uncommon = 0;
        for (int nr = 1; nr <= 119; nr++) {
            CardData c = set.card(nr);
            check(c != null && c.arcane() != null && c.duel() == null && c.sport() == null, ID + " #" + nr);
            // Expected group: null for commons and rares, x1 for C1 and x2 for every other
            // uncommon. Objects.equals lets a null group match null.
            String group = c.rarity() != Rarity.UNCOMMON ? null : nr == C1 ? "x1" : "x2";
            check(Objects.equals(set.groupOf(nr), group), ID + " #" + nr + ": sheet group " + set.groupOf(nr));
            n.merge(c.rarity(), 1, Integer::sum);
            // Places are summed per sheet while the cards are walked, for the 121 / 121 check
            // below.
            if (commonSheet(c)) common += places(c); else uncommon += places(c);
        }
        // C1 is an uncommon printed on the common sheet
        check(set.card(C1).rarity() == Rarity.UNCOMMON, ID + " #" + C1 + " is the uncommon of the common sheet");
        // 35 + 44 + 40 = 119, and C1 is among the 44 uncommons.
        check(set.cards().size() == 119
                        && n.getOrDefault(Rarity.RARE, 0) == 35
                        && n.getOrDefault(Rarity.UNCOMMON, 0) == 44
                        && n.getOrDefault(Rarity.COMMON, 0) == 40,
                ID + ": counts " + n);
        // both sheets have 121 places
        check(common == 121 && uncommon == 121, ID + ": sheets " + common + " / " + uncommon);
        check(set.release().equals(LocalDate.of(1994, 8, 8)), ID + ": release " + set.release());
        check(set.variants().size() == 1
                        && set.print(Variant.UNLIMITED) != null
                        && set.print(Variant.UNLIMITED).until().equals(LocalDate.of(1994, 11, 15)),
                ID + ": one print until mid-November 1994");
        check(ShopTrade.sells(TcgShopBlock.Counter.ARCANE, set)
                        && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set)
                        && !ShopTrade.sells(TcgShopBlock.Counter.DUEL, set),
                ID + ": only at the arcane distributor");
        // 145 cents, or 1.45 $ a booster on release day.
        check(Market.boosterPrice(set.release(), set, Variant.UNLIMITED) == 145L,
                ID + ": 1.45 $ on release, got " + Market.boosterPrice(set.release(), set, Variant.UNLIMITED));
        helper.succeed();
    }

    /* ---- the sheets the boosters print from ---- */

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void packsFollowTheSheets(GameTestHelper helper) {
        CardSet set = set();
        // The seed comes from String.hashCode of the ID, so every run draws the same 20,000 packs.
        RandomSource random = RandomSource.create(ID.hashCode());
        Map<Integer, Integer> seen = new HashMap<>();
        for (int i = 0; i < PACKS; i++) {
            var pack = set.openPack(random);
            check(pack.size() == 8, ID + ": 8 cards, got " + pack.size());
            int c = 0, rares = 0;
            for (CardSet.Pull p : pack) {
                c += commonSheet(p.card()) ? 1 : 0;
                rares += p.card().rarity() == Rarity.RARE ? 1 : 0;
                seen.merge(p.card().number(), 1, Integer::sum);
            }
            // Each 8-card pack takes exactly 6 cards from the common sheet and so 2 from the
            // other, which is why rares cannot exceed 2.
            check(c == 6 && rares <= 2, ID + ": 6 from the common sheet, got " + c + " (" + rares + " rares)");
        }
        check(seen.size() == 119, ID + ": every card drawn, got " + seen.size());
        // expected count: packs, times the draws a pack makes from the card's sheet (6 or 2),
        // times the card's share of that sheet's 121 places
        for (CardData card : set.cards()) {
            // Worked numbers: a common expects 20000 * 6 * 3 / 121 ≈ 2975.2, C1 ≈ 991.7, another
            // uncommon 20000 * 2 * 2 / 121 ≈ 661.2, and a rare ≈ 330.6.
            double want = (double) PACKS * (commonSheet(card) ? 6 : 2) * places(card) / 121.0;
            int got = seen.getOrDefault(card.number(), 0);
            // The tolerance is 15 % of each card's own expected count, so a rare must land within
            // about 49.6 of 330.6.
            check(Math.abs(got - want) < want * 0.15,
                    ID + " #" + card.number() + ": " + got + " in " + PACKS + " packs, expected " + want);
        }
        helper.succeed();
    }

    /* ---- the display case and the binder masters ---- */

    @GameTest(template = TEMPLATE)
    public static void displayCaseAndBinder(GameTestHelper helper) {
        CardSet set = set();
        // boxPacks with seed 7 must give 60 distinct pack values, one for each booster in the
        // display.
        check(set.box() != null && set.box().packs() == 60, ID + ": 60 boosters a display");
        List<Long> packs = set.boxPacks(7L);
        check(packs.size() == 60 && new HashSet<>(packs).size() == 60, ID + ": 60 different packs");

        // A case holds six displays.
        SealedProduct c = CardSets.product(ID + "_case_unlimited");
        check(c != null && "case".equals(c.kind()) && c.boxCount() == 6, ID + ": a case of 6 displays");
        // a few days into the print, a case costs six displays plus 15 %
        LocalDate day = set.print(Variant.UNLIMITED).from().plusDays(5);
        // Example: a display costing 8000 cents gives a case of round(6 * 8000 * 1.15) = 55200.
        long box = Market.boxPrice(day, set, Variant.UNLIMITED);
        check(box > 0 && Market.productPrice(day, c) == Math.round(6L * box * 1.15),
                c.id() + ": 6 displays + 15 %");
        var got = SealedProductItem.contents(SealedProductItem.stack(c, RandomSource.create(5)), RandomSource.create(6));
        Set<Long> seeds = new HashSet<>();
        for (ItemStack s : got) {
            check(BoosterBoxItem.setOf(s) == set && BoosterPackItem.variantOf(s) == Variant.UNLIMITED, c.id() + ": " + s);
            seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
        }
        // Six displays must carry six different BOOSTER_SEED values, so no two of them are the
        // same.
        check(got.size() == 6 && seeds.size() == 6, c.id() + ": six displays with six seeds");

        // Only the master binder is checked here, and it must hold all 119 cards.
        check(BinderLayout.size(BinderMode.MASTER, ID) == 119, "Master binder 119");
        // This set has no starter deck.
        check(CardSets.product(ID + "_starter") == null, ID + ": no starter deck");
        helper.succeed();
    }
}
