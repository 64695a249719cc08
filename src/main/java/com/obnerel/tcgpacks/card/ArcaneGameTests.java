/*
 * Game tests check an arcane set built from an inline JSON set file. They cover its game flags,
 * that only the arcane counter sells it and village stock skips it, its per-card arcane data and
 * tooltip line, the fixed ordinal of the basic_land rarity, and how pack slots and slot draws
 * honour sheet groups. Each test builds its own set through arcaneSet and asserts with check, so
 * the first false condition fails the test and helper.succeed is reached only when all pass. The
 * first test also walks every set in CardSets.all() to hold the real data to the same rules.
 */
package com.obnerel.tcgpacks.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;
import com.obnerel.tcgpacks.village.VillageStock;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The arcane game end to end: its own counter, distributor and stock group, while the
 * sports and critter merchants stay as they were.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ArcaneGameTests {
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Two pack slots: slot 0 draws two cards from common and basic_land at equal weight, and slot
     * 1 draws one from rare at weight 2 or from basic_land limited to group island at weight 1.
     * Card 4 is the only grouped land, so the tests below expect slot 0 to give #3 or #5 and slot
     * 1 to give #1, #2 or #4. Card 2 omits power, card 4 omits cost, and card 5 gives power as the
     * string "*"; the arcane info test relies on these three cases.
     */
    private static final String SET_JSON = """
                {"id": "arcane_test", "name": "Arcane Test", "game": "arcane", "release": "1993-08-05",
                 "pack": {"slots": [{"count": 2, "pool": [{"rarity": "common", "weight": 1.0},
                                                         {"rarity": "basic_land", "weight": 1.0}]},
                                    {"count": 1, "pool": [{"rarity": "rare", "weight": 2.0},
                                                          {"rarity": "basic_land", "group": "island", "weight": 1.0}]}]},
                 "booster": [["1993-08-05", 245]],
                 "box": {"packs": 36, "holos": 0, "prices": [["1993-08-05", 8820]]},
                 "variants": [{"id": "unlimited", "from": "1993-08-05", "until": "1993-09-30"}],
                 "products": [{"id": "arcane_test_starter", "kind": "starter", "name": "Arcane Test Starter",
                               "from": "1993-08-05", "until": "1993-09-30", "prices": [["1993-08-05", 795]],
                               "contents": {"draws": [{"set": "arcane_test", "slot": 1, "count": 3}]}}],
                 "cards": [
                   {"number": 1, "name": "Test Drake", "rarity": "rare", "category": "Creature",
                    "prices": [["1993-08-05", 500]],
                    "arcane": {"kind": "creature", "colour": "red", "cost": 6, "power": 5, "toughness": 5}},
                   {"number": 2, "name": "Test Relic", "rarity": "rare", "category": "Artifact",
                    "prices": [["1993-08-05", 100]], "arcane": {"kind": "artifact", "colour": "colourless", "cost": 0}},
                   {"number": 3, "name": "Test Bolt", "rarity": "common", "category": "Instant",
                    "prices": [["1993-08-05", 10]], "arcane": {"kind": "instant", "colour": "red", "cost": 1}},
                   {"number": 4, "name": "Island", "rarity": "basic_land", "category": "Land", "group": "island",
                    "prices": [["1993-08-05", 5]], "arcane": {"kind": "land", "colour": "colourless"}},
                   {"number": 5, "name": "Forest", "rarity": "basic_land", "category": "Land",
                    "prices": [["1993-08-05", 5]], "arcane": {"kind": "land", "colour": "colourless", "power": "*"}}
                 ]}
                """;

    private ArcaneGameTests() {}

    /**
     * Throws GameTestAssertException with the message when ok is false and does nothing otherwise,
     * so consecutive checks behave as ordered assertions.
     */
    private static void check(boolean ok, String what) {
        if (!ok) throw new GameTestAssertException(what);
    }

    /** A minimal arcane set, built from JSON like the real set files. */
    private static CardSet arcaneSet() {
        // Each call parses the text again and constructs a new CardSet, so no test sees another
        // test's set object.
        JsonObject json = JsonParser.parseString(SET_JSON).getAsJsonObject();
        return new CardSet(json);
    }

    @GameTest(template = TEMPLATE)
    public static void arcaneIsItsOwnGame(GameTestHelper helper) {
        CardSet set = arcaneSet();
        // The game string and the arcane() flag are checked together, so they must agree for this
        // set.
        check("arcane".equals(set.game()) && set.arcane(), "game arcane");
        check(!set.sport() && !set.critters() && !set.duel(), "neither sport, critters nor duel");
        check(set.inShops() && set.hasBoosters(), "an ordinary set with boosters");

        // Only the arcane distributor trades it.
        check(ShopTrade.sells(TcgShopBlock.Counter.ARCANE, set), "the arcane distributor sells it");
        // Looping over values() covers every constant the enum holds: any counter other than
        // ARCANE that sells the set fails here.
        for (TcgShopBlock.Counter c : TcgShopBlock.Counter.values()) {
            check(c == TcgShopBlock.Counter.ARCANE || !ShopTrade.sells(c, set), c + " does not sell it");
        }
        // Counters are also looked up by ordinal, so ARCANE must stay at index 3; reordering the
        // enum breaks this check.
        check(TcgShopBlock.Counter.byOrdinal(3) == TcgShopBlock.Counter.ARCANE, "ARCANE appended as ordinal 3");

        // Its own stock group; village shops keep the critters.
        check("arcane".equals(DistributorStock.group(set)),
                "stock group arcane: " + DistributorStock.group(set));
        // The set has its own stock group, yet VillageStock.sells must still refuse it.
        check(!VillageStock.sells(set), "village shops stay critters");

        // The set invariant holds for the real files too.
        for (CardSet s : CardSets.all()) {
            // An arcane set's id must start with "arcane_"; a non-arcane set passes whatever its
            // id.
            check(!s.arcane() || s.id().startsWith("arcane_"), s.id() + ": arcane set ids start with arcane_");
            for (CardData c : s.cards()) {
                // The equality fails both ways: an arcane set with a card missing its block, and a
                // non-arcane set with a card carrying one.
                check((c.arcane() != null) == s.arcane(),
                        s.id() + " #" + c.number() + ": arcane data exactly in arcane sets");
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void arcaneInfoFromTheSetFile(GameTestHelper helper) {
        CardSet set = arcaneSet();
        // Creature data: cost, colour, power and toughness.
        CardSet.ArcaneInfo drake = set.card(1).arcane();
        check(drake != null && drake.creature() && "red".equals(drake.colour())
                        && drake.cost() == 6 && drake.power() == 5 && drake.toughness() == 5,
                "creature data: " + drake);
        // An unset power is -1, not 0: a 0 power is a real strength.
        CardSet.ArcaneInfo relic = set.card(2).arcane();
        // Relic omits power in the JSON, so -1 marks it unset, while its explicit cost of 0 must
        // survive as 0.
        check(relic != null && !relic.creature() && relic.cost() == 0 && relic.power() == -1,
                "artifact: " + relic);
        // A land has no cost, and a power of "*" reads as -1.
        CardSet.ArcaneInfo forest = set.card(5).arcane();
        // Forest omits cost, so cost is -1, and the non-numeric "*" power also reads as -1.
        check(forest != null && "land".equals(forest.kind()) && forest.cost() == -1 && forest.power() == -1,
                "land, power \"*\" = -1: " + forest);
        // Other games' categories stay out of it.
        check(set.card(1).duel() == null && set.card(1).sport() == null,
                "no duel or sports data");
        // The tooltip line, and nothing without the block.
        Component line = CardItem.arcaneLine(drake);
        // The drake's line must show power/toughness as "5/5" and its cost 6.
        check(line != null && line.getString().contains("5/5") && line.getString().contains("6"),
                "tooltip line: " + (line == null ? null : line.getString()));
        check(CardItem.arcaneLine(null) == null, "no arcane block, no line");
        // Only the island carries a sheet group.
        check("island".equals(set.groupOf(4)) && set.groupOf(5) == null, "sheet group of the rare-sheet land");
        helper.succeed();
    }

    /** {@code basic_land} is appended after {@code super_rare}; every existing ordinal holds. */
    @GameTest(template = TEMPLATE)
    public static void basicLandRarity(GameTestHelper helper) {
        check(Rarity.of("basic_land") == Rarity.BASIC_LAND, "id basic_land");
        // Pinning the ordinal catches the constant being inserted anywhere other than its place at
        // 47.
        check(Rarity.BASIC_LAND.ordinal() == 47,
                "appended after SUPER_RARE, never moved (ordinal 47): " + Rarity.BASIC_LAND.ordinal());
        // Rank 0, no foil and no hit: basic lands are no collector rarity.
        check(!Rarity.BASIC_LAND.foil() && Rarity.BASIC_LAND.rank() == 0, "rank 0, no foil");
        // HitTier.byRarity must map the rarity to NONE for the UNLIMITED variant.
        check(HitTier.byRarity(Rarity.BASIC_LAND, Variant.UNLIMITED) == HitTier.NONE, "no hit");
        check("tcgpacks.rarity.basic_land".equals(Rarity.BASIC_LAND.translationKey()),
                Rarity.BASIC_LAND.translationKey());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void sheetGroupsAndSlotDraws(GameTestHelper helper) {
        CardSet set = arcaneSet();
        // The fixed seed makes the 3000 packs the same on every run, so the ratio bounds below
        // pass or fail consistently.
        RandomSource random = RandomSource.create(7);
        int islandsInRareSlot = 0;
        for (int i = 0; i < 3000; i++) {
            List<CardSet.Pull> pack = set.openPack(random);
            check(pack.size() == 3, "3 cards a pack: " + pack.size());
            // The two commons: always the common sheet or the ungrouped land — never an island.
            for (int k = 0; k < 2; k++) {
                int nr = pack.get(k).card().number();
                check(nr == 3 || nr == 5, "common slot: the common or the ungrouped land, got #" + nr);
            }
            // The rare slot: the rare sheet or the island, weighted 2:1.
            int rare = pack.get(2).card().number();
            check(rare == 1 || rare == 2 || rare == 4, "rare slot: a rare or the island, got #" + rare);
            if (rare == 4) islandsInRareSlot++;
        }
        // Island weight 1 out of a slot total of 2 + 1 gives 3000 / 3 = 1000 expected; the bounds
        // allow 150 either side.
        check(islandsInRareSlot > 850 && islandsInRareSlot < 1150,
                "island 1 in 3 rare slots: " + islandsInRareSlot);

        // The starter draws by slot from the rare sheet, island included.
        SealedProduct starter = set.products().get(0);
        check(starter.draws().size() == 1 && starter.draws().get(0).bySlot()
                        && starter.draws().get(0).slot() == 1,
                "the starter draws by slot");
        int islands = 0;
        for (int i = 0; i < 3000; i++) {
            // drawSlot(1) samples the same pool as the pack's rare slot, so the island must appear
            // at the same 1 in 3 rate.
            var c = set.drawSlot(1, random);
            check(c != null && (c.number() == 1 || c.number() == 2 || c.number() == 4),
                    "slot draw from the rare sheet");
            islands += c.number() == 4 ? 1 : 0;
        }
        check(islands > 850 && islands < 1150, "island 1 in 3 slot draws: " + islands);
        // The set has slots 0 and 1 only; asking for slot 5 returns null rather than throwing.
        check(set.drawSlot(5, random) == null, "no such slot");
        helper.succeed();
    }
}
