/*
 * Game tests for the Japanese set jp_gym2. They check the set file's cards, rarities, prices and
 * box, the slot makeup and the odds of the two joke cards over 30,000 opened boosters, and its
 * pack and box prices from Market and ShopTrade. The helpers set() and card() throw
 * GameTestAssertException, so the tests never go on with a null set or card.
 */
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
 * Challenge from the Darkness ({@code jp_gym2}), a Japanese set with one
 * plain print and two joke cards: the set file, the booster odds, and the
 * sale through the critter wholesaler.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ChallengeFromTheDarknessGameTests {

    private static final String TEMPLATE = "gametest_platform";

    private static final String SET = "jp_gym2";

    /** How many packs to open for the odds. */
    private static final int PACKS = 30_000;

    private ChallengeFromTheDarknessGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Fails the test at once if the set did not load, instead of giving back null.
     */
    private static CardSet set() {
        CardSet set = CardSets.get(SET);
        check(set != null, SET + " loaded");
        return set;
    }

    /**
     * Searches by number and throws if the number is missing, so the name and rarity checks never
     * see null.
     */
    private static CardData card(CardSet set, int number) {
        for (CardData c : set.cards()) if (c.number() == number) return c;
        throw new GameTestAssertException("#" + number + " missing");
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        // "ja".equals(...) stays false, and so fails the check, if the language is null.
        check("ja".equals(set.lang()) && set.plainPrint() && !set.modern(),
                "a Japanese set, one plain print");
        check(set.name().equals("Trial of the Shadows (Japanese)"),
                "set name: " + set.name());
        check(set.release().equals(LocalDate.of(1999, 6, 25)),
                "released 25.06.1999");
        check(set.cards().size() == 98, "98 cards, not " + set.cards().size());

        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            check(c.name().endsWith(" (JP)"), "#" + c.number() + " marked (JP): " + c.name());
            // The variants must be exactly the one-element list, so a second print fails.
            check(c.variants().equals(List.of(Variant.UNLIMITED)), "#" + c.number() + " only the one print");
            check(c.prices().at(set.release()) > 0, "#" + c.number() + " priced from the release day");
            counts.merge(c.rarity(), 1, Integer::sum);
        }
        // 32+32+16+16+1+1 adds up to the 98 cards; an EnumMap compares equal to Map.of when the
        // entries are the same.
        check(counts.equals(Map.of(
                        Rarity.COMMON, 32, Rarity.UNCOMMON, 32, Rarity.RARE, 16,
                        Rarity.RARE_HOLO, 16, Rarity.WHITE_STAR, 1, Rarity.WHITE_DIAMOND, 1)),
                "32/32/16/16/1/1 by rarity: " + counts);

        // The two joke cards.
        CardData doduo = card(set, 74);
        CardData chansey = card(set, 75);
        check(doduo.name().equals("Kookamaru?'s Twinrunner (JP)")
                        && doduo.rarity() == Rarity.WHITE_STAR,
                "#74 " + doduo.name());
        check(chansey.name().equals("_____'s Eggnurse (JP)")
                        && chansey.rarity() == Rarity.WHITE_DIAMOND,
                "#75 " + chansey.name());
        check(!doduo.holo() && !chansey.holo()
                        && !Rarity.WHITE_STAR.foil() && !Rarity.WHITE_DIAMOND.foil(),
                "the joke cards are not holo");

        // Both count as a big hit.
        check(HitTier.byRarity(Rarity.WHITE_STAR, Variant.UNLIMITED)
                        == HitTier.BIG
                && HitTier.byRarity(Rarity.WHITE_DIAMOND, Variant.UNLIMITED)
                        == HitTier.BIG,
                "both a big hit");

        check(card(set, 32).name().equals("Cinder's Charzodon (JP)")
                        && card(set, 32).rarity() == Rarity.RARE_HOLO,
                "#32 Cinder's Charzodon holo");

        // 60 holos for 60 packs matches the one Rare Holo per pack checked in packsMatchTheOdds.
        check(set.box() != null && set.box().packs() == 60 && set.box().holos() == 60,
                "60-pack box, all with a holo");
        check(set.weight() == null, "the scale gives nothing away");
        check(BinderLayout.size(BinderMode.MASTER, SET) == 98, "binder: 98 sleeves");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void packsMatchTheOdds(GameTestHelper helper) {
        CardSet set = set();
        // A single source seeded 99 feeds every pack in turn, so the whole run repeats exactly.
        RandomSource random = RandomSource.create(99);
        int chansey = 0;
        int doduo = 0;
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = set.openBooster(random);
            // 10 cards: 5 common, 3 uncommon slots, 1 rare slot and 1 holo.
            check(pack.size() == 10, "10 cards, not " + pack.size());
            Map<Rarity, Integer> n = new EnumMap<>(Rarity.class);
            for (CardData c : pack) n.merge(c.rarity(), 1, Integer::sum);
            int diamond = n.getOrDefault(Rarity.WHITE_DIAMOND, 0);
            int star = n.getOrDefault(Rarity.WHITE_STAR, 0);
            check(n.getOrDefault(Rarity.COMMON, 0) == 5
                            && n.getOrDefault(Rarity.RARE_HOLO, 0) == 1,
                    "pack " + i + ": " + n);
            // The Eggnurse takes an uncommon slot, the Twinrunner the rare slot.
            check(n.getOrDefault(Rarity.UNCOMMON, 0) + diamond == 3,
                    "pack " + i + " uncommon slots: " + n);
            check(n.getOrDefault(Rarity.RARE, 0) + star == 1,
                    "pack " + i + " rare slot: " + n);
            // chansey counts packs that have any Eggnurse, while doduo counts the Twinrunner cards
            // themselves.
            chansey += diamond > 0 ? 1 : 0;
            doduo += star;
        }

        // Expected counts: the Eggnurse in 1 of 60 packs, the Twinrunner in 1 of 72;
        // within 5 sigma.
        double c = (double) PACKS / 60;
        double d = (double) PACKS / 72;
        check(Math.abs(chansey - c) < 5 * Math.sqrt(c), "Eggnurse about 1 in 60: " + chansey + " of " + PACKS);
        check(Math.abs(doduo - d) < 5 * Math.sqrt(d), "Twinrunner about 1 in 72: " + doduo + " of " + PACKS);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void wholesalerSellsItAtTheYenPrice(GameTestHelper helper) {
        CardSet set = set();
        LocalDate day = LocalDate.of(1999, 6, 25);
        // Market prices are in cents: 249 is 2.49.
        check(Market.boosterPrice(day, set, Variant.UNLIMITED) == 249,
                "pack 2.49 $: " + Market.boosterPrice(day, set, Variant.UNLIMITED));
        check(Market.boxPrice(day, set, Variant.UNLIMITED) == 14910,
                "box 149.10 $: " + Market.boxPrice(day, set, Variant.UNLIMITED));

        // The first argument picks between two sellers, and only the one given false sells this
        // set.
        check(ShopTrade.sells(false, set) && !ShopTrade.sells(true, set), "critter wholesaler only");
        // A negative price means not for sale, here on the day before release.
        check(ShopTrade.boosterPrice(LocalDate.of(1999, 6, 24), set, Variant.UNLIMITED, false) < 0,
                "not before release");
        // The shop's pack price is Market.wholesale applied to the 249-cent market price.
        check(ShopTrade.boosterPrice(day, set, Variant.UNLIMITED, false)
                        == Market.wholesale(249),
                "pack at wholesale");
        // The sale window closes between this day and the one checked next, a year later.
        check(ShopTrade.boxPrice(LocalDate.of(2000, 7, 1), set, Variant.UNLIMITED, false) > 0,
                "still sold in mid 2000");
        check(ShopTrade.boxPrice(LocalDate.of(2001, 7, 1), set, Variant.UNLIMITED, false) < 0,
                "not after mid 2001");
        helper.succeed();
    }
}
