package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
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
 * The Japanese Jungle set (jp_base2): 48 cards, one print, and a box of sixty
 * packs that all hold a holo. Every pack is ten cards: six commons, three
 * uncommons, one holo.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class JapaneseJungleGameTests {

    /**
     * Every test here runs on this template, named without the class prefix.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "jp_base2";
    /** Packs opened in the booster check. */
    private static final int PACKS = 20_000;

    private JapaneseJungleGameTests() {}

    /**
     * Throwing fails the running game test with this message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    private static CardSet set() {
        CardSet set = CardSets.get(SET);
        // Checked here so each test fails with a clear message instead of a null pointer.
        check(set != null, SET + " loaded");
        return set;
    }

    /** The file is complete: 48 cards, one print, a 60-pack box. */
    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();

        // Japanese, a plain print, not modern.
        check("ja".equals(set.lang()) && set.plainPrint() && !set.modern(), "a Japanese set");
        check(set.release().equals(LocalDate.of(1997, 3, 5)), "released 05.03.1997");

        check(set.cards().size() == 48, "48 cards, not " + set.cards().size());
        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            check(c.name().endsWith(" (JP)"), "#" + c.number() + " marked (JP): " + c.name());
            // Every card needs a price on its first day, or its market value would start empty.
            check(c.prices().at(set.release()) > 0L, "#" + c.number() + " priced from the release day");
            check(!c.has(Variant.NO_RARITY), "#" + c.number() + ": no print without symbol");
            counts.merge(c.rarity(), 1, Integer::sum);
        }
        // Map.equals compares every entry, so any other rarity fails. 16 + 16 + 16 gives the 48
        // cards.
        check(counts.equals(Map.of(
                Rarity.COMMON, 16, Rarity.UNCOMMON, 16, Rarity.RARE_HOLO, 16)),
                "16/16/16 by rarity: " + counts);

        // One print.
        check(set.variants().equals(java.util.List.of(Variant.UNLIMITED)), "one print: " + set.variants());

        // A sixty-pack box, every one of them holding its holo.
        check(set.box() != null && set.box().packs() == 60 && set.box().holos() == 60,
                "60-pack box, all with a holo");

        // One sleeve per card in the master binder.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 48, "binder: 48 sleeves");

        helper.succeed();
    }

    /** Ten cards and a holo in every one of the 20,000 packs, and every pack of a box a holo pack. */
    @GameTest(template = TEMPLATE)
    public static void everyPackHasAHolo(GameTestHelper helper) {
        CardSet set = set();
        // A fixed seed, different from the Fossil test, keeps the 20,000 packs the same on every
        // run.
        RandomSource random = RandomSource.create(5L);
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = set.openBooster(random);
            check(pack.size() == 10, "10 cards, not " + pack.size());
            Map<Rarity, Integer> n = new EnumMap<>(Rarity.class);
            for (CardData c : pack) n.merge(c.rarity(), 1, Integer::sum);
            // The exact split 6 + 3 + 1 also implies the size of 10, and it rules out a second
            // holo replacing a common.
            check(n.equals(Map.of(
                    Rarity.COMMON, 6, Rarity.UNCOMMON, 3, Rarity.RARE_HOLO, 1)),
                    "pack " + i + ": " + n);
        }

        // All sixty packs of a box are holo packs.
        int holoPacks = 0;
        // Holo status depends only on each box seed, independent of the packs opened above.
        for (long seed : set.boxPacks(13L)) if (set.holoPack(seed)) holoPacks++;
        check(holoPacks == 60, "a box has 60 holo packs, not " + holoPacks);

        helper.succeed();
    }

    /** A pack 2.44 $, a box 146.61 $, sold by the critter wholesaler only. */
    @GameTest(template = TEMPLATE)
    public static void pricesAndWholesaler(GameTestHelper helper) {
        CardSet set = set();
        LocalDate day = LocalDate.of(1997, 3, 5);

        // Cents: 244 is 2.44 $.
        check(Market.boosterPrice(day, set, Variant.UNLIMITED) == 244L,
                "pack 2.44 $: " + Market.boosterPrice(day, set, Variant.UNLIMITED));
        // Not 60 times the rounded pack price: 60 × 244 = 14640, while 14661 / 60 = 244.35.
        check(Market.boxPrice(day, set, Variant.UNLIMITED) == 14661L,
                "box 146.61 $: " + Market.boxPrice(day, set, Variant.UNLIMITED));

        // Only the critter wholesaler, from the release day to the end of 2000.
        check(ShopTrade.sells(false, set) && !ShopTrade.sells(true, set), "critter wholesaler only");
        // The day before release must not sell, and the release day itself must.
        check(ShopTrade.boosterPrice(LocalDate.of(1997, 3, 4), set, Variant.UNLIMITED, false) < 0L, "not before release");
        check(ShopTrade.boosterPrice(day, set, Variant.UNLIMITED, false) > 0L, "sold from the release day");
        check(ShopTrade.boosterPrice(LocalDate.of(1999, 3, 1), set, Variant.UNLIMITED, false) > 0L, "sold in 1999");
        check(ShopTrade.boxPrice(LocalDate.of(2000, 12, 1), set, Variant.UNLIMITED, false) > 0L, "still sold in late 2000");
        // Checked on both sides of the end of the window.
        check(ShopTrade.boxPrice(LocalDate.of(2001, 2, 1), set, Variant.UNLIMITED, false) < 0L, "not after 2000");

        // No case tier and no products of the set.
        check(CardSets.product(SET + "_case_unlimited") == null, "no case for a Japanese set");
        // The trailing underscore keeps ids of a set such as jp_base20 from matching.
        check(CardSets.products().stream().noneMatch(p -> p.id().startsWith(SET + "_")),
                "no products of the set");

        // Decades later #47 is worth more than #1.
        LocalDate now = LocalDate.of(2026, 9, 1);
        // Both cards are priced on the same later day, so only their price curves differ.
        check(Market.cardPrice(now, set.card(47), Variant.UNLIMITED)
                > Market.cardPrice(now, set.card(1), Variant.UNLIMITED), "#47 worth more than #1 today");

        helper.succeed();
    }
}
