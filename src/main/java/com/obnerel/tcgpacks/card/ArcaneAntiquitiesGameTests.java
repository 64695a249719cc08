/*
 * Game tests for the set arcane_atq as loaded by the mod. They check its 100 cards against rarity
 * counts and two print sheets of 121 places each. They open 20,000 packs from a fixed seed to
 * compare pull counts with each card's share of its sheet. They also check the display, the case
 * and its price, and the binder size. The helpers places and commonSheet decide which sheet a card
 * is on and how many places it takes, and setFileIsComplete and packsFollowTheSheets both use
 * them.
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
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Antiquities: the print checked against the sheets - 100 prints, 121 places on the common
 * sheet, 121 on the uncommon sheet - sold through the arcane distributor only, with display,
 * case and binder, and no starter deck.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ArcaneAntiquitiesGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String ID = "arcane_atq";
    /**
     * With 20,000 packs, an ungrouped common (6 common-sheet draws a pack, 1 place) is expected
     * 20000*6/121 ≈ 991.7 times, and the allowed gap is under 148.8.
     */
    private static final int PACKS = 20_000;

    private ArcaneAntiquitiesGameTests() {
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    private static CardSet set() {
        CardSet set = CardSets.get(ID);
        check(set != null && set.arcane(), ID + " is an arcane set in the mod");
        return set;
    }

    /**
     * A group such as "x3" gives 3 places through substring(1). A card with no group takes one
     * place. setFileIsComplete checks the "x[0-9]+" form before calling this.
     */
    private static int places(CardSet set, CardData c) {
        String g = set.groupOf(c.number());
        return g != null ? Integer.parseInt(g.substring(1)) : 1;
    }

    /**
     * Commons and ungrouped uncommons are on the common sheet. Grouped uncommons and all rares are
     * on the uncommon sheet.
     */
    private static boolean commonSheet(CardSet set, CardData c) {
        return c.rarity() == Rarity.COMMON || (c.rarity() == Rarity.UNCOMMON && set.groupOf(c.number()) == null);
    }

    /** The print behind the numbers and groups: the sheets added up come to 121 and 121, the pictures repeat, release and price fit. */
    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        // Counts cards by rarity for the totals check below.
        Map<Rarity, Integer> n = new HashMap<>();
        int common = 0;
        int uncommon = 0;
        for (int nr = 1; nr <= 100; nr++) {
            CardData c = set.card(nr);
            check(c != null && c.arcane() != null && c.duel() == null && c.sport() == null, ID + " #" + nr);
            n.merge(c.rarity(), 1, Integer::sum);
            String g = set.groupOf(nr);
            // Rares may never have a group, so each rare takes exactly one place.
            check(g == null || (g.matches("x[0-9]+") && c.rarity() != Rarity.RARE), ID + " #" + nr + ": group " + g);
            // Adds up places per sheet. Both sums must reach 121.
            if (commonSheet(set, c)) {
                common += places(set, c);
            } else {
                uncommon += places(set, c);
            }
        }
        // Each row lists numbers that share the name of the first one.
        int[][] same = {{80, 86, 87, 88}, {82, 89, 90, 91}, {83, 92, 93, 94},
                {84, 95, 96, 97}, {85, 98, 99, 100}};
        // The loop above has already checked that cards 1 to 100 exist, so card(nr) is not null
        // here. The first entry of each row is compared with itself and always passes.
        for (int[] row : same) {
            for (int nr : row) {
                check(set.card(nr).name().equals(set.card(row[0]).name()),
                        ID + " #" + nr + " is a picture of #" + row[0]);
            }
        }
        // 26 rare + 44 uncommon + 30 common = 100.
        check(set.cards().size() == 100 && n.getOrDefault(Rarity.RARE, 0) == 26
                && n.getOrDefault(Rarity.UNCOMMON, 0) == 44 && n.getOrDefault(Rarity.COMMON, 0) == 30,
                ID + ": counts " + n);
        check(common == 121 && uncommon == 121, ID + ": sheets " + common + " / " + uncommon);
        check(set.release().equals(LocalDate.of(1994, 3, 4)), ID + ": release " + set.release());
        // The only print is UNLIMITED, and its until date must be 30 April 1994.
        check(set.variants().size() == 1 && set.print(Variant.UNLIMITED) != null
                && set.print(Variant.UNLIMITED).until().equals(LocalDate.of(1994, 4, 30)), ID
                + ": one print until April 1994");
        check(ShopTrade.sells(TcgShopBlock.Counter.ARCANE, set) && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set)
                && !ShopTrade.sells(TcgShopBlock.Counter.DUEL, set), ID + ": only at the arcane distributor");
        // 150 means 1.50 $ on the release day, as the message shows.
        check(Market.boosterPrice(set.release(), set, Variant.UNLIMITED) == 150L,
                ID + ": 1.50 $ on release, got " + Market.boosterPrice(set.release(), set, Variant.UNLIMITED));
        helper.succeed();
    }

    /** The packs follow the sheets: 6 from the common sheet, 2 from the uncommon one, and every print turns up as often as its places say. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void packsFollowTheSheets(GameTestHelper helper) {
        CardSet set = set();
        // The seed comes from the set id, so every run draws the same packs.
        RandomSource random = RandomSource.create(ID.hashCode());
        Map<Integer, Integer> seen = new HashMap<>();
        for (int i = 0; i < PACKS; i++) {
            List<CardSet.Pull> pack = set.openPack(random);
            check(pack.size() == 8, ID + ": 8 cards, got " + pack.size());
            int c = 0;
            for (CardSet.Pull p : pack) {
                // Uses the same sheet rule as the set file check, so a pack must hold exactly 6
                // cards whose rarity and group put them on the common sheet.
                c += commonSheet(set, p.card()) ? 1 : 0;
                seen.merge(p.card().number(), 1, Integer::sum);
            }
            check(c == 6, ID + ": 6 from the common sheet, got " + c);
        }
        check(seen.size() == 100, ID + ": every print drawn, got " + seen.size());
        for (CardData card : set.cards()) {
            // Expected count = packs * draws a pack from the card's sheet * its places / 121. A
            // grouped uncommon with 2 places is expected 20000*2*2/121 ≈ 661.2 times.
            double want = (double) PACKS * (commonSheet(set, card) ? 6 : 2) * places(set, card) / 121.0;
            int got = seen.getOrDefault(card.number(), 0);
            // Strictly less than 15 % off in either direction, or the test fails.
            check(Math.abs(got - want) < want * 0.15, ID + " #" + card.number() + ": " + got
                    + " in " + PACKS + " packs, expected " + want);
        }
        helper.succeed();
    }

    /** Display, case and binder size; no starter deck. */
    @GameTest(template = TEMPLATE)
    public static void displayCaseAndBinder(GameTestHelper helper) {
        CardSet set = set();
        check(set.box() != null && set.box().packs() == 60, ID + ": 60 boosters a display");
        // With seed 7 the display must list 60 pack values with no two alike.
        List<Long> packs = set.boxPacks(7L);
        check(packs.size() == 60 && new HashSet<>(packs).size() == 60, ID + ": 60 different packs");
        var c = CardSets.product(ID + "_case_unlimited");
        check(c != null && "case".equals(c.kind()) && c.boxCount() == 6, ID + ": a case of 6 displays");
        // Five days after the print starts, so the day falls inside the print.
        LocalDate day = set.print(Variant.UNLIMITED).from().plusDays(5);
        long box = Market.boxPrice(day, set, Variant.UNLIMITED);
        // Case price = round(6 * box price * 1.15); a box of 10000 gives a case of 69000.
        check(box > 0 && Market.productPrice(day, c) == Math.round(6L * box * 1.15), c.id()
                + ": 6 displays + 15 %");
        // Opening the case gives six displays, each with its own seed.
        List<ItemStack> got = SealedProductItem.contents(SealedProductItem.stack(c, RandomSource.create(5L)),
                RandomSource.create(6L));
        // Collects the BOOSTER_SEED of each display. Six distinct values show that no two displays
        // share a seed.
        Set<Long> seeds = new HashSet<>();
        for (ItemStack s : got) {
            check(BoosterBoxItem.setOf(s) == set && BoosterPackItem.variantOf(s) == Variant.UNLIMITED,
                    c.id() + ": " + s);
            seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
        }
        check(got.size() == 6 && seeds.size() == 6, c.id() + ": six displays with six seeds");
        // One master binder slot per print: 100.
        check(BinderLayout.size(BinderMode.MASTER, ID) == 100, "Master binder 100");
        // Looking up the id with "_starter" must return no product.
        check(CardSets.product(ID + "_starter") == null, ID + ": no starter deck");
        helper.succeed();
    }
}
