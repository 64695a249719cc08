package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Japanese expansion "jp_gym1" (Captains' Arena, released
 * 24 October 1998): marked (JP) throughout, unlimited print only,
 * 5/3/1/1 pack with a holo in every one of the 60 packs of a box.
 * Check that
 *  - the file is complete: 96 priced cards, one plain print, the
 *    60-pack box with a holo per pack, and English sets untouched,
 *  - packs roll the 5/3/1/1 with the holo present every time and
 *    evenly across the 16 holos,
 *  - the wholesaler sells the set from the release (and not before),
 *    booster and box at the wholesale price, and
 *  - card, booster and binder name and hold the set.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class JapaneseSetGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "jp_gym1";
    /**
     * 20 000 packs give 1 250 draws per holo on average, enough for the spread check below.
     */
    private static final int PACKS = 20_000;

    private JapaneseSetGameTests() {}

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
        // A Japanese print of a classic critter set.
        check("ja".equals(set.lang()) && !set.english(), "a Japanese set");
        check(set.plainPrint() && !set.modern() && set.critters(),
                "classic critter set, one plain print");
        // The set name says so too.
        check(set.name().equals("Captains' Arena (Japanese)"),
                "set name says Japanese: " + set.name());
        check(set.release().equals(LocalDate.of(1998, 10, 24)), "released 24.10.1998");
        check(set.cards().size() == 96,
                "96 cards, not " + set.cards().size());
        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            check(c.name().endsWith(" (JP)"), "#" + c.number() + " marked (JP): " + c.name());
            // Only the unlimited print.
            check(c.variants().equals(List.of(Variant.UNLIMITED)),
                    "#" + c.number() + " only the one print");
            check(c.prices().at(set.release()) > 0, "#" + c.number() + " priced from the release day");
            counts.merge(c.rarity(), 1, Integer::sum);
        }
        check(counts.equals(Map.of(
                Rarity.COMMON, 32, Rarity.UNCOMMON, 32,
                Rarity.RARE, 16, Rarity.RARE_HOLO, 16)),
                "32/32/16/16 by rarity: " + counts);
        check(set.variants().equals(List.of(Variant.UNLIMITED)), "one print of the set");
        // Boxes of 60 packs, a holo in every one, so the scale has no
        // weight to give away.
        check(set.box() != null && set.box().packs() == 60
                        && set.box().holos() == 60,
                "60-pack box, all with a holo");
        check(set.weight() == null, "the scale gives nothing away (a holo in every pack)");
        // Every other set stays an English one and names its prints as
        // before.
        for (CardSet other : CardSets.all()) {
            // Every jp_ set is skipped, not only this one, so all Japanese sets are exempt from
            // the English checks.
            if (other.id().startsWith("jp_")) continue;
            check(other.english() && "en".equals(other.lang()),
                    other.id() + " is English");
            // For English sets a plain print name goes exactly with modern, arcane or antique;
            // Japanese sets are plain without being modern, which is why they are skipped above.
            check(other.plainPrint() == (other.modern() || other.arcane() || other.antique()),
                    other.id() + " names its prints as before");
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void packsMatchTheOdds(GameTestHelper helper) {
        CardSet set = set();
        RandomSource random = RandomSource.create(98L);
        Map<Integer, Integer> holoSeen = new HashMap<>();
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = set.openBooster(random);
            check(pack.size() == 10, "10 cards, not " + pack.size());
            Map<Rarity, Integer> n = new EnumMap<>(Rarity.class);
            for (CardData c : pack) {
                n.merge(c.rarity(), 1, Integer::sum);
                // Holos are counted by card number so the spread check sees each of the 16
                // separately.
                if (c.rarity() == Rarity.RARE_HOLO) holoSeen.merge(c.number(), 1, Integer::sum);
            }
            // 5 commons, 3 uncommons, 1 rare, 1 holo.
            check(n.equals(Map.of(
                            Rarity.COMMON, 5, Rarity.UNCOMMON, 3,
                            Rarity.RARE, 1, Rarity.RARE_HOLO, 1)),
                    "pack " + i + ": " + n);
        }
        // Every one of the 16 holos drawn, none favoured.
        check(holoSeen.size() == 16, "every holo drawn: " + holoSeen.size());
        // Each count must lie within 5 square roots of the mean: 1 250 ± about 177, so 1 074 to 1
        // 426 draws.
        for (int count : holoSeen.values())
            check(Math.abs(count - PACKS / 16.0) < 5 * Math.sqrt(PACKS / 16.0),
                    "holos evenly spread: " + holoSeen);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void boxHasAHoloInEveryPack(GameTestHelper helper) {
        CardSet set = set();
        // The fixed seed must still yield exactly 60 pack seeds.
        List<Long> seeds = set.boxPacks(1998L);
        check(seeds.size() == 60, "60 packs");
        // The message names the seed, so a failing pack can be reopened from it.
        for (long seed : seeds)
            check(set.holoPack(seed), "holo in pack " + seed);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void wholesalerSellsItAtTheYenPrice(GameTestHelper helper) {
        CardSet set = set();
        // Pack and box prices at the first catalogued date.
        LocalDate day = LocalDate.of(1998, 12, 1);
        // Prices are integer cents: 248 is 2.48 $ and 14_870 is 148.70 $.
        check(Market.boosterPrice(day, set, Variant.UNLIMITED) == 248,
                "pack 2.48 $");
        check(Market.boxPrice(day, set, Variant.UNLIMITED) == 14_870,
                "box 148.70 $");
        // The critter wholesaler only.
        check(ShopTrade.sells(false, set) && !ShopTrade.sells(true, set),
                "critter wholesaler only");
        // Shop prices are compared with Market.wholesale of the list prices above, so this pins
        // which prices feed the shop, not the discount itself.
        check(ShopTrade.boosterPrice(day, set, Variant.UNLIMITED, false)
                        == Market.wholesale(248), "pack at wholesale");
        check(ShopTrade.boxPrice(day, set, Variant.UNLIMITED, false)
                        == Market.wholesale(14_870),
                "box at wholesale");
        // In sync with the release, not before.
        check(ShopTrade.boosterPrice(
                        LocalDate.of(1998, 10, 23), set, Variant.UNLIMITED, false) < 0,
                "not before release");
        // Mid 2000 still in stock, gone from the wholesaler by mid 2001
        // while the collector's counter still has it.
        check(ShopTrade.boxPrice(
                        LocalDate.of(2000, 7, 1), set, Variant.UNLIMITED, false) > 0,
                "still sold in mid 2000");
        check(ShopTrade.boxPrice(
                        LocalDate.of(2001, 7, 1), set, Variant.UNLIMITED, false) < 0,
                "not after mid 2001");
        // On the same date the true trade still prices the box: the wholesaler has dropped the set
        // while the collector's counter keeps it.
        check(ShopTrade.boxPrice(
                        LocalDate.of(2001, 7, 1), set, Variant.UNLIMITED, true) > 0,
                "collector's counter still");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void namesSayJapanese(GameTestHelper helper) {
        CardSet set = set();
        // A holo of the set, marked with (JP) like every card.
        CardData gyarados = null;
        // The loop keeps the last match; startsWith is used because every stored name carries the
        // (JP) suffix.
        for (CardData c : set.cards())
            if (c.name().startsWith("Marisa's Ragewyrm")) gyarados = c;
        check(gyarados != null && gyarados.rarity() == Rarity.RARE_HOLO, "Marisa's Ragewyrm is a holo");
        // The displayed name must equal the stored name and add no print word for the unlimited
        // print.
        check(CardItem.displayName(gyarados, Variant.UNLIMITED)
                        .getString().equals("Marisa's Ragewyrm (JP)"),
                "card name " + CardItem.displayName(gyarados, Variant.UNLIMITED).getString());
        // And the pack names the set plainly, without a print word.
        check(BoosterPackItem.kindName(set, Variant.UNLIMITED)
                        .getString().equals("Captains' Arena (Japanese)"),
                "booster kind " + BoosterPackItem.kindName(set, Variant.UNLIMITED).getString());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        // Master and Grandmaster both hold the 96 cards of the set.
        check(BinderLayout.size(BinderMode.MASTER, SET) == 96, "Master 96");
        check(BinderLayout.size(BinderMode.GRANDMASTER, SET) == 96, "Grandmaster 96");
        helper.succeed();
    }
}
