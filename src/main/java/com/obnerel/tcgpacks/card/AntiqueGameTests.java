/*
 * Game tests that build a small antique set from inline JSON and check that it stays apart from
 * shops, boosters, displays, village shops and the other games' data. They also check every loaded
 * set against the same antique rules, read the subject, year, grail and printed fields and the
 * tooltip line, and confirm that seller lots on three dates never include antique sets. Each test
 * parses its own CardSet through antiqueSet, fails through check, and ends with helper.succeed, so
 * the tests share only the constant strings.
 */
package com.obnerel.tcgpacks.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;
import com.obnerel.tcgpacks.store.SellerOffer;
import com.obnerel.tcgpacks.village.VillageStock;

import java.time.LocalDate;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The antique trading card world: the data and rarity checks on a test set, and that it is
 * its own game - sold only through sellers, no boosters, no display, no shop counter or village shop.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class AntiqueGameTests {

    /**
     * Structure template used by every test here; with PrefixGameTestTemplate(false) the name is
     * taken as it stands, without the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Three cards: card 1 has a year and no grail key, card 2 is the grail and has a printed
     * number, card 3 has no year. Empty slot and booster lists give the set no boosters.
     */
    private static final String SET_JSON = """
            {"id": "ant_test", "name": "Antique Test", "game": "antique", "release": "1887-01-01",
             "distribution": "sellers", "pack": {"slots": []}, "booster": [], "estimatedPrices": true,
             "cards": [
               {"number": 1, "name": "Test Slugger", "rarity": "antique", "category": "Card",
                "prices": [["1887-01-01", 50000], ["2026-01-01", 1500000]],
                "antique": {"subject": "baseball", "year": 1887}},
               {"number": 2, "name": "Test Shortstop", "rarity": "antique", "category": "Card", "printed": "103",
                "prices": [["1909-01-01", 100000000], ["2026-01-01", 725000000]],
                "antique": {"subject": "baseball", "year": 1909, "grail": true}},
               {"number": 3, "name": "Test Flag", "rarity": "antique", "category": "Card",
                "prices": [["1887-01-01", 1000]], "antique": {"subject": "non_sport"}}
             ]}
            """;

    private AntiqueGameTests() {
    }

    /**
     * A false condition throws GameTestAssertException, which fails the running test. The message
     * string is built before the call even when the condition holds.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Parses anew on each call, so no test sees a CardSet another test has used.
     */
    private static CardSet antiqueSet() {
        JsonObject json = JsonParser.parseString(SET_JSON).getAsJsonObject();
        return new CardSet(json);
    }

    /** Antique cards are a world of their own - sellers only, no boosters, no shop counter. */
    @GameTest(template = TEMPLATE)
    public static void antiqueIsItsOwnGame(GameTestHelper helper) {
        CardSet set = antiqueSet();
        check("antique".equals(set.game()) && set.antique(), "game antique");
        check(!set.sport() && !set.critters() && !set.duel() && !set.arcane(),
                "neither sport, critters, duel nor arcane");
        // inShops, hasBoosters and box must all show that there is nothing to buy except through a
        // seller.
        check(!set.inShops() && !set.hasBoosters() && set.box() == null, "only sellers, no boosters, no display");
        check(set.plainPrint(), "no print name in card names");
        // Loops over every Counter value, so a counter added to the enum is checked without
        // changing this test.
        for (TcgShopBlock.Counter c : TcgShopBlock.Counter.values()) {
            check(!ShopTrade.sells(c, set), c + " does not sell it");
        }
        check("antique".equals(DistributorStock.group(set)), "stock group antique");
        check(!VillageStock.sells(set), "no village shop");
        // Every loaded antique set follows the same rules.
        for (CardSet s : CardSets.all()) {
            // Written as !s.antique() || ..., so sets that are not antique pass these two checks
            // without condition.
            check(!s.antique() || s.id().startsWith("ant_"), s.id() + ": antique set ids start with ant_");
            check(!s.antique() || (!s.inShops() && !s.hasBoosters()), s.id() + ": antique sets only through sellers");
            for (CardData c : s.cards()) {
                // Antique data exactly in the antique sets; nothing else borrows the rarity.
                check((c.antique() != null) == s.antique(), s.id() + " #" + c.number()
                        + ": antique data exactly in antique sets");
                check(!s.antique() || c.rarity() == Rarity.ANTIQUE, s.id() + " #" + c.number()
                        + ": rarity antique");
            }
        }
        helper.succeed();
    }

    /** Cards carry subject and year from the set file; the tooltip line shows them. */
    @GameTest(template = TEMPLATE)
    public static void antiqueInfoFromTheSetFile(GameTestHelper helper) {
        CardSet set = antiqueSet();
        // Card 1 has no grail key, so grail() must come out false.
        CardSet.AntiqueInfo slugger = set.card(1).antique();
        check(slugger != null && "baseball".equals(slugger.subject()) && slugger.year() == 1887 && !slugger.grail(),
                "subject/year: " + slugger);
        check(set.card(2).grail() && !set.card(1).grail(), "grail mark");
        // Only card 2 carries "printed": "103", so printed(1) must be null.
        check("103".equals(set.printed(2)) && set.printed(1) == null, "printed number only where printed");
        // A missing year reads as -1.
        CardSet.AntiqueInfo flag = set.card(3).antique();
        check(flag != null && flag.year() == -1 && !flag.grail(), "missing year = -1: " + flag);
        Component line = CardItem.antiqueLine(slugger);
        check(line != null && line.getString().contains("1887"), "tooltip line: "
                + (line == null ? null : line.getString()));
        // With a null info block no line is made, so the tooltip gets no antique line for such a
        // card.
        check(CardItem.antiqueLine(null) == null, "no block, no line");
        // The antique rarity is no foil and gives no pack hit.
        check(!Rarity.ANTIQUE.foil() && Rarity.ANTIQUE.rank() == 4, "antique: rank 4, no foil");
        // Passes if ANTIQUE is the last enum value. Otherwise it must still come after BASIC_LAND
        // in ordinal order.
        check(Rarity.values()[Rarity.values().length - 1] == Rarity.ANTIQUE
                ? true : Rarity.ANTIQUE.ordinal() > Rarity.BASIC_LAND.ordinal(), "rarity appended");
        // Even with the UNLIMITED variant, the rarity alone gives HitTier.NONE.
        check(HitTier.byRarity(Rarity.ANTIQUE, Variant.UNLIMITED) == HitTier.NONE, "no pack hit by rarity");
        check(set.card(1).duel() == null && set.card(1).sport() == null && set.card(1).arcane() == null,
                "no other game's data");
        helper.succeed();
    }

    /** Sellers never offer antique sets in ordinary lots. */
    @GameTest(template = TEMPLATE)
    public static void antiqueNotInOrdinaryLots(GameTestHelper helper) {
        // Three dates far apart. On each one, neither collectorSets nor offered may return an
        // antique set.
        for (var day : new LocalDate[]{LocalDate.of(1999, 1, 9),
                LocalDate.of(2012, 6, 1), LocalDate.of(2026, 9, 1)}) {
            for (CardSet s : SellerOffer.collectorSets(day)) {
                check(!s.antique(), day + ": " + s.id() + " is no collector set");
            }
            for (CardSet s : SellerOffer.offered(day)) {
                check(!s.antique(), day + ": " + s.id() + " is not offered");
            }
        }
        helper.succeed();
    }
}
