/*
 * Server-side game tests that check a duel set built from an inline JSON string, then scan every
 * set registered in CardSets for rules that must hold across the whole mod. Each test calls
 * duelSet for a fresh CardSet, so no test sees another's state. Every assertion goes through
 * check, which throws GameTestAssertException on the first false condition, so the test stops
 * there and reports that message. A test passes only by reaching helper.succeed at its end.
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
 * Server-side tests for the duel game: set loading, Super Rare as a foil hit, the duel data of the
 * set file, and the existing games being untouched: a duel set is sold only by the duel distributor,
 * and every set of the mod belongs to exactly one game.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class DuelGameTests {
    private DuelGameTests() {}

    /**
     * Name of the structure template every test runs on; with PrefixGameTestTemplate(false) this
     * name is used as is, without the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";

    /** A small duel set: a Super Rare monster with a 1st Edition price, a spell, a trap and a monster with ATK "?". */
    private static final String SET_JSON = """
            {"id": "duel_test", "name": "Duel Test", "game": "duel", "release": "2002-03-08",
             "pack": {"slots": [{"rarity": "common", "count": 8},
                                {"count": 1, "pool": [{"rarity": "rare", "weight": 5.0},
                                                      {"rarity": "super_rare", "weight": 1.0}]}]},
             "booster": [["2002-03-08", 299], ["2003-10-14", 299]],
             "box": {"packs": 24, "holos": 0, "prices": [["2002-03-08", 7176]]},
             "variants": [{"id": "1st", "from": "2002-03-08", "until": "2002-05-02",
                           "booster": [["2002-03-08", 299]], "box": [["2002-03-08", 7176]]},
                          {"id": "unlimited", "from": "2002-05-03", "until": "2003-10-14"}],
             "cards": [
               {"number": 1, "name": "Test Dragon", "rarity": "super_rare", "category": "Monster", "printed": "TST-001",
                "prices": [["2002-03-08", 500]], "variants": {"1st": [["2002-03-08", 900]]},
                "duel": {"kind": "monster", "attribute": "LIGHT", "level": 8, "type": "Dragon", "atk": 3000, "def": 2500}},
               {"number": 2, "name": "Test Spell", "rarity": "common", "category": "Spell", "printed": "TST-002",
                "prices": [["2002-03-08", 10]], "duel": {"kind": "spell"}},
               {"number": 3, "name": "Test Trap", "rarity": "common", "category": "Trap", "printed": "TST-003",
                "prices": [["2002-03-08", 10]], "duel": {"kind": "trap", "atk": null}},
               {"number": 4, "name": "Test Knight", "rarity": "rare", "category": "Monster", "printed": "TST-004",
                "prices": [["2002-03-08", 50]],
                "duel": {"kind": "monster", "attribute": "EARTH", "level": 4, "type": "Warrior", "atk": "?", "def": 1200}}
             ]}
            """;

    /**
     * Parses SET_JSON again on each call and builds a new CardSet, so changing SET_JSON changes
     * the expected values in all three tests.
     */
    private static CardSet duelSet() {
        JsonObject json = JsonParser.parseString(SET_JSON).getAsJsonObject();
        return new CardSet(json);
    }

    @GameTest(template = TEMPLATE)
    public static void duelIsNoSport(GameTestHelper helper) {
        CardSet set = duelSet();
        check("duel".equals(set.game()) && set.duel(), "game duel");
        check(!set.sport(), "a duel set is no sports set");
        check(!set.critters(), "a duel set is no critter set");
        check(set.inShops() && set.hasBoosters(), "an ordinary set with boosters");

        // only the duel distributor sells it
        check(!ShopTrade.sells(true, set), "the sports distributor does not sell it");
        check(!ShopTrade.sells(false, set), "the critter distributor does not sell it");
        check(ShopTrade.sells(
                TcgShopBlock.Counter.DUEL, set), "the duel distributor sells it");
        check("duel".equals(DistributorStock.group(set)),
                "stock group duel: " + DistributorStock.group(set));
        check(!VillageStock.sells(set), "village shops stay critters");

        // every set of the mod belongs to exactly one game
        int duel = 0;
        for (CardSet s : CardSets.all()) {
            // Adds up the five game flags as 0 or 1 each, so a set with no flag gets 0 and a set
            // marked both duel and sport gets 2; both fail the check below.
            int games = (s.critters() ? 1 : 0) + (s.sport() ? 1 : 0) + (s.duel() ? 1 : 0)
                    + (s.arcane() ? 1 : 0) + (s.antique() ? 1 : 0);
            check(games == 1, s.id() + ": exactly one of critters, sport, duel, arcane, antique - got " + games);
            // Written as an implication: a set that is not duel passes at once, and only duel sets
            // must have an id that starts with duel_.
            check(!s.duel() || s.id().startsWith("duel_"), s.id() + ": duel set ids start with duel_");
            if (s.duel()) duel++;
        }
        // Looks for at least three duel sets in the mod itself; the test set built here is not
        // part of CardSets.all().
        check(duel >= 3, "the duel sets of the mod: " + duel);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void duelInfoFromTheSetFile(GameTestHelper helper) {
        CardSet set = duelSet();
        CardData dragon = set.card(1);
        CardSet.DuelInfo d = dragon.duel();
        // The null check comes first, and && stops there, so a missing duel block fails with its
        // message instead of a NullPointerException.
        check(d != null && d.monster() && "LIGHT".equals(d.attribute()) && d.level() == 8
                && "Dragon".equals(d.type()) && d.atk() == 3000 && d.def() == 2500, "monster data: " + d);
        check("TST-001".equals(dragon.printedNumber()), "printed code: " + dragon.printedNumber());
        check(dragon.sport() == null, "no sports data");

        CardSet.DuelInfo spell = set.card(2).duel();
        // The spell gives only its kind, so this pins the defaults for missing fields: -1 for
        // level and ATK, null for attribute.
        check(spell != null && "spell".equals(spell.kind()) && !spell.monster()
                && spell.level() == -1 && spell.attribute() == null && spell.atk() == -1, "spell: " + spell);
        CardSet.DuelInfo trap = set.card(3).duel();
        // An explicit JSON null for atk must give the same -1 as a missing field.
        check(trap != null && "trap".equals(trap.kind()) && trap.atk() == -1, "trap, ATK null: " + trap);
        // "ATK":"?" - not a number, read as -1
        CardSet.DuelInfo knight = set.card(4).duel();
        // Only ATK falls back to -1; DEF on the same card must still read as 1200.
        check(knight != null && knight.atk() == -1 && knight.def() == 1200, "ATK \"?\" = -1: " + knight);

        // the tooltip line shows ATK and DEF
        Component line = CardItem.duelLine(d);
        // Checks only that both numbers appear in the text, not how the line is laid out or
        // worded.
        check(line != null && line.getString().contains("3000") && line.getString().contains("2500"),
                "tooltip line: " + (line == null ? null : line.getString()));
        check(CardItem.duelLine(null) == null, "no duel block, no line");

        // the other games are untouched: only duel sets carry a duel block
        for (CardSet s : CardSets.all()) {
            for (CardData c : s.cards()) {
                // Compares two booleans, so it fails both ways: a card in a duel set without a
                // duel block, and a card with a duel block in a set that is not duel.
                check((c.duel() != null) == s.duel(),
                        s.id() + " #" + c.number() + ": duel data exactly in duel sets");
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void superRareIsAHoloHit(GameTestHelper helper) {
        // the rarity: id super_rare, foil, rank between rare and Ultra/Secret Rare; appended (ordinal 46)
        check(Rarity.of("super_rare") == Rarity.SUPER_RARE, "id super_rare");
        // Inserting or reordering any constant before SUPER_RARE changes its ordinal and fails
        // this check.
        check(Rarity.SUPER_RARE.ordinal() == 46, "appended once, never moved (ordinal 46): " + Rarity.SUPER_RARE.ordinal());
        check(Rarity.SUPER_RARE.foil(), "foil");
        check(Rarity.SUPER_RARE.rank() > Rarity.RARE.rank()
                && Rarity.SUPER_RARE.rank() < Rarity.ULTRA_RARE.rank()
                && Rarity.SUPER_RARE.rank() < Rarity.RARE_SECRET.rank(), "rank between rare and Ultra/Secret Rare");
        // Both variants must map to HOLO, so the 1st Edition variant gives Super Rare no different
        // hit tier.
        check(HitTier.byRarity(Rarity.SUPER_RARE, Variant.UNLIMITED) == HitTier.HOLO, "HitTier HOLO");
        check(HitTier.byRarity(Rarity.SUPER_RARE, Variant.FIRST_EDITION) == HitTier.HOLO, "HitTier HOLO in 1st Edition");
        check("tcgpacks.rarity.super_rare".equals(Rarity.SUPER_RARE.translationKey()),
                Rarity.SUPER_RARE.translationKey());

        // in the pack: the rare slot weighted 5:1 gives a Super Rare in about every 6th pack
        CardSet set = duelSet();
        // The fixed seed makes all 600 packs the same on every run, so the range check below
        // cannot fail at random.
        RandomSource random = RandomSource.create(42L);
        int supers = 0;
        for (int i = 0; i < 600; i++) {
            List<CardSet.Pull> pack = set.openPack(random);
            // 9 is the 8 commons from the first slot plus the single card from the weighted pool
            // slot.
            check(pack.size() == 9, "9 cards a pack: " + pack.size());
            // Index 8 is the pool slot, which can only give rare or super_rare, so both pass a
            // rank of at least RARE.
            check(pack.get(8).card().rarity().rank() >= Rarity.RARE.rank(), "the rare slot last");
            // count() returns a long; the compound += narrows it to int without an explicit cast.
            supers += pack.stream().filter(p -> p.card().rarity() == Rarity.SUPER_RARE).count();
        }
        // Weights 5.0 and 1.0 give a 1 in 6 chance per pack, about 100 of 600; the check accepts
        // 61 to 139.
        check(supers > 60 && supers < 140, "Super Rare about 1 in 6 packs: " + supers + " of 600");
        helper.succeed();
    }

    /**
     * Used in place of a GameTestHelper assertion so each failure throws its message at once.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }
}
