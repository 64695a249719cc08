package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Japanese expansion "jp_base4" (released 21 November 1997):
 * marked (JP) throughout, unlimited print only (30 commons, 2 special
 * energies, 16 uncommons, 16 holos and the white star as a secret rare)
 * and a pack of 6/3/1.
 * Check that
 *  - the file is complete: 65 priced cards, the white star as
 *    SECRET-tier big hit, the box of 60 packs with a holo in every
 *    pack, and only the one print,
 *  - openBooster rolls the 6/3/1 with the star about 1 in 60 packs, and
 *  - the wholesaler sells the set from the release right through 2000.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class JapaneseRocketGangGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "jp_base4";
    /**
     * This size puts the rate windows below several standard deviations out; a much smaller run
     * would make those checks flaky on another seed.
     */
    private static final int PACKS = 30_000;

    private JapaneseRocketGangGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    private static CardSet set() {
        CardSet set = CardSets.get(SET);
        check(set != null, SET + " loaded");
        return set;
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        // A Japanese print: marked, plain like the English sets.
        check("ja".equals(set.lang()) && set.plainPrint() && !set.modern(), "a Japanese set");
        check(set.release().equals(LocalDate.of(1997, 11, 21)), "released 21.11.1997");
        check(set.cards().size() == 65,
                "65 cards, not " + set.cards().size());
        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            check(c.name().endsWith(" (JP)"), "#" + c.number() + " marked (JP): " + c.name());
            check(c.prices().at(set.release()) > 0, "#" + c.number() + " priced from the release day");
            // No print without the rarity symbol.
            check(!c.has(Variant.NO_RARITY), "#" + c.number() + ": no print without symbol");
            counts.merge(c.rarity(), 1, Integer::sum);
        }
        check(counts.equals(Map.of(
                Rarity.COMMON, 30, Rarity.ENERGY, 2, Rarity.UNCOMMON, 16,
                Rarity.RARE_HOLO, 16, Rarity.RARE_SECRET, 1)),
                "30/2/16/16/1 by rarity: " + counts);
        // The white star heads the set as a proper chase.
        CardData star = set.card(62);
        check(star.rarity() == Rarity.RARE_SECRET && star.rarity().foil(), "#62 is the white-star holo");
        // This holds for the unlimited print, the set's only variant.
        check(HitTier.byRarity(star.rarity(), Variant.UNLIMITED) == HitTier.BIG, "#62 is a big hit");
        // The numbering is 62 the secret star, 63 and 64 the energies, and 65 the holo, so
        // renumbering the file breaks these checks.
        check(set.card(63).rarity() == Rarity.ENERGY && set.card(64).rarity() == Rarity.ENERGY
                        && set.card(65).rarity() == Rarity.RARE_HOLO,
                "special energies 63/64, holo Rainbow Energy 65");
        // Only the unlimited print, boxes of 60 packs that always hold
        // a holo.
        check(set.variants().equals(List.of(Variant.UNLIMITED)), "one print: " + set.variants());
        check(set.box() != null && set.box().packs() == 60
                        && set.box().holos() == 60,
                "60-pack box, all with a holo");
        // A Master binder of 65 cards.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 65, "binder: 65 sleeves");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void packsHaveOneStar(GameTestHelper helper) {
        CardSet set = set();
        // The fixed seed makes the packs the same on every run.
        RandomSource random = RandomSource.create(11L);
        int stars = 0;
        int energies = 0;
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = set.openBooster(random);
            check(pack.size() == 10, "10 cards, not " + pack.size());
            Map<Rarity, Integer> n = new EnumMap<>(Rarity.class);
            for (CardData c : pack) n.merge(c.rarity(), 1, Integer::sum);
            // 6 commons-or-specials, 3 uncommons, 1 foil.
            int common = n.getOrDefault(Rarity.COMMON, 0)
                    + n.getOrDefault(Rarity.ENERGY, 0);
            // The star takes the foil place, so holo and secret are counted together as the one
            // top card.
            int top = n.getOrDefault(Rarity.RARE_HOLO, 0)
                    + n.getOrDefault(Rarity.RARE_SECRET, 0);
            check(common == 6
                            && n.getOrDefault(Rarity.UNCOMMON, 0) == 3
                            && top == 1,
                    "pack " + i + ": " + n);
            stars += n.getOrDefault(Rarity.RARE_SECRET, 0);
            // The specials take about 2 in 32 of the common places.
            energies += n.getOrDefault(Rarity.ENERGY, 0);
        }
        // The white star about 1 in 60 packs.
        double starRate = stars / (double) PACKS;
        // At 1 in 60 the expected count is 500 of 30 000 packs; the 1/75 to 1/48 window admits 400
        // to 625 stars, roughly ±5 standard deviations.
        check(starRate > 1.0 / 75.0 && starRate < 1.0 / 48.0,
                "white star about 1 in 60 packs: " + starRate);
        // The divisor is the 6 common places per pack, not all 10 cards: 2 in 32 is 0.0625, inside
        // 0.055 to 0.070.
        double energyRate = energies / (6.0 * PACKS);
        check(energyRate > 0.055 && energyRate < 0.070,
                "energy 2 in 32 of the common places: " + energyRate);
        // And the box route: every pack with the guaranteed holo.
        int holoPacks = 0;
        // Every pack seed of one box must give a holo pack, matching the 60 holos the box
        // declares.
        for (long seed : set.boxPacks(13L)) if (set.holoPack(seed)) holoPacks++;
        check(holoPacks == 60, "a box has 60 holo packs, not " + holoPacks);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void pricesAndWholesaler(GameTestHelper helper) {
        CardSet set = set();
        // Pack and box prices on the release day.
        LocalDate day = LocalDate.of(1997, 11, 21);
        // Prices are integer cents: 239 is 2.39 $ and 14_356 is 143.56 $.
        check(Market.boosterPrice(day, set, Variant.UNLIMITED) == 239,
                "pack 2.39 $: " + Market.boosterPrice(day, set, Variant.UNLIMITED));
        check(Market.boxPrice(day, set, Variant.UNLIMITED) == 14_356,
                "box 143.56 $: " + Market.boxPrice(day, set, Variant.UNLIMITED));
        // The boolean picks the trade: false is the critter wholesaler, and true is the counter
        // that must not stock this set.
        check(ShopTrade.sells(false, set) && !ShopTrade.sells(true, set),
                "critter wholesaler only");
        // A negative shop price means not on sale that day.
        check(ShopTrade.boosterPrice(
                        LocalDate.of(1997, 11, 20), set, Variant.UNLIMITED, false) < 0,
                "not before release");
        // The Japanese run: packs from the release day, boxes right
        // through 2000, gone in 2001.
        check(ShopTrade.boosterPrice(day, set, Variant.UNLIMITED, false) > 0,
                "sold from the release day");
        check(ShopTrade.boosterPrice(
                        LocalDate.of(1999, 3, 1), set, Variant.UNLIMITED, false) > 0,
                "sold in 1999");
        // The late-2000 and early-2001 dates bracket the end of the run.
        check(ShopTrade.boxPrice(
                        LocalDate.of(2000, 12, 1), set, Variant.UNLIMITED, false) > 0,
                "still sold in late 2000");
        check(ShopTrade.boxPrice(
                        LocalDate.of(2001, 2, 1), set, Variant.UNLIMITED, false) < 0,
                "not after 2000");
        check(CardSets.product("jp_base4_case_unlimited") == null,
                "no case for a Japanese set");
        // This covers boxes, cases and any other product whose id starts with the set id.
        check(CardSets.products().stream()
                        .noneMatch(p -> p.id().startsWith("jp_base4_")),
                "no products of the set");
        // And the market knows the card prices, including the star.
        LocalDate now = LocalDate.of(2026, 9, 1);
        // These are relative checks only, so retuned prices pass as long as the order holds.
        check(Market.cardPrice(now, set.card(17), Variant.UNLIMITED)
                        > Market.cardPrice(now, set.card(1), Variant.UNLIMITED),
                "#17 worth more than #1 today");
        check(Market.cardPrice(now, set.card(62), Variant.UNLIMITED)
                        > Market.cardPrice(now, set.card(11), Variant.UNLIMITED),
                "#62 worth more than #11 today");
        helper.succeed();
    }
}
