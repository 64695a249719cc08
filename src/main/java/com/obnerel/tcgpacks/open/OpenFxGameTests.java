/*
 * Checks HitTier's rarity and price rules and the card data CardSets loads for several sets,
 * without the client. A single test method runs every check in order. The first false check throws
 * GameTestAssertException and ends the test, so helper.succeed is reached only when all pass.
 * Cards are looked up by set id and number; the checks compare rarity, name, printed number, foil
 * flag and Reverse availability.
 */
package com.obnerel.tcgpacks.open;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Game tests of the open flow: hit tiers + card data (the parts that never touch
 *  the client). */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class OpenFxGameTests {

    private OpenFxGameTests() {}

    /**
     * Turns a false condition into the framework's assertion failure, carrying the message into
     * the test report.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Structure the test runs in; the class annotation turns off prefixing, so this name is used
     * as written.
     */
    private static final String TEMPLATE = "gametest_platform";

    @GameTest(template = TEMPLATE)
    public static void hitTiers(GameTestHelper helper) {
        // Tiers: the higher of rarity and value; a big price makes the hit.
        CardData charizard = CardSets.card("base1", 4);
        check(charizard != null && charizard.rarity() == Rarity.RARE_HOLO,
                "First Tide #4 is a holo");
        // Value -1 skips the price path, so RARE_HOLO maps straight to HOLO by rarity.
        check(HitTier.of(charizard, Variant.UNLIMITED, -1, 329) == HitTier.HOLO,
                "a holo without price is HOLO");
        // Booster price 329 is clamped to 300. Then 9870 >= 25 × 300 = 7500 hits the top step and
        // gives HUGE, which beats HOLO.
        check(HitTier.of(charizard, Variant.UNLIMITED, 9870, 329) == HitTier.HUGE,
                "a holo worth 30 boosters is HUGE");
        // Booster price 50000 is clamped to 1000, so 30000 >= 25 × 1000 reaches HUGE. With an
        // unclamped reference, 30000 < 50000 would give NONE and leave the card at HOLO.
        check(HitTier.of(charizard, Variant.UNLIMITED, 30000, 50000) == HitTier.HUGE,
                "reference is capped");
        // -1 falls back to DEFAULT_REFERENCE. 100 is raised to the 300 floor and 99999 lowered to
        // the 1000 ceiling.
        check(HitTier.reference(-1) == 500, "no booster price = default reference");
        check(HitTier.reference(100) == 300 && HitTier.reference(99999) == 1000,
                "reference clamped");
        // A common with a big price still counts as a hit
        CardData common = CardSets.get("base1").cards().stream()
                .filter(c -> c.rarity() == Rarity.COMMON).findFirst().orElseThrow();
        // With reference 300, 10 is under the lowest step of 1 × 300, so value gives NONE. The
        // expected result then rests on rarity alone.
        check(HitTier.of(common, Variant.UNLIMITED, 10, 329) == HitTier.NONE,
                "a cheap common is nothing");
        // 2000 clears 2.5 × 300 = 750 but not 8 × 300 = 2400. That stops the scan at step index 1,
        // which maps to values()[2], HOLO.
        check(HitTier.of(common, Variant.FIRST_EDITION, 2000, 329) == HitTier.HOLO,
                "a $20 1st Edition common counts like a holo");
        // COMMON is not listed in byRarity, so it goes through the default branch, where a
        // reverse-holo variant gives NICE.
        check(HitTier.byRarity(Rarity.COMMON, Variant.REVERSE) == HitTier.NICE,
                "a Reverse Holo is NICE");
        // Each rarity here sits in byRarity's BIG group; the message names whichever one fails.
        for (Rarity r : new Rarity[] {Rarity.RARE_HOLO_EX, Rarity.RARE_HOLO_STAR,
                Rarity.SHINY_RARE, Rarity.SHINY_ULTRA_RARE, Rarity.ACE_SPEC_RARE,
                Rarity.RARE_HOLO_LVX, Rarity.RARE_SECRET}) { // secrets too
            check(HitTier.byRarity(r, Variant.UNLIMITED) == HitTier.BIG,
                    r + " should be BIG");
        }
        // RARE_HOLO_SPECIAL is grouped with the plain holos, one tier under BIG.
        check(HitTier.byRarity(Rarity.RARE_HOLO_SPECIAL, Variant.UNLIMITED) == HitTier.HOLO,
                "Scriptling subset is HOLO");
        // dp1: the LV.X and the plain holo of the same card
        CardData infernape = CardSets.card("dp1", 121);
        // The null check comes first, so a missing card fails with this message and not with a
        // NullPointerException.
        check(infernape != null && infernape.rarity() == Rarity.RARE_HOLO_LVX
                        && infernape.name().equals("Pyromacaque LV.X")
                        && !infernape.has(Variant.REVERSE),
                "dp1 #121 Pyromacaque LV.X");
        check(CardSets.card("dp1", 5).name().equals("Pyromacaque"),
                "dp1 #5 is the plain holo Pyromacaque");
        // dp7: Secret Rare + SH1 insert alongside the LV.X
        CardData sfCharzodon = CardSets.card("dp7", 103);
        check(sfCharzodon != null && sfCharzodon.rarity() == Rarity.RARE_SECRET
                        && sfCharzodon.name().equals("Charzodon")
                        && !sfCharzodon.has(Variant.REVERSE)
                        && sfCharzodon.printedNumber().equals("103"),
                "dp7 #103 Charzodon Secret Rare");
        CardData drifloon = CardSets.card("dp7", 104);
        // Lookup number 104 and printed number SH1 differ, so the printed label is held apart from
        // the lookup index.
        check(drifloon != null && drifloon.rarity() == Rarity.SHINY_RARE
                        && drifloon.name().equals("Floatwisp")
                        && drifloon.printedNumber().equals("SH1")
                        && !drifloon.has(Variant.REVERSE),
                "dp7 #104 is Floatwisp SH1");
        check(CardSets.card("dp7", 1).printedNumber().equals("1")
                        && CardSets.card("dp7", 1).rarity() == Rarity.RARE_HOLO,
                "dp7 #1 Gravereaper stays a holo with its own number");
        check(CardSets.card("dp7", 96).name().equals("Gravereaper LV.X"),
                "dp7 #96 Gravereaper LV.X");
        // hgss1: Prime, LEGEND halves 111/112 and Runic Lithograph, not Reverse Holos.
        for (Rarity r : new Rarity[] {Rarity.RARE_PRIME, Rarity.RARE_HOLO_LEGEND,
                Rarity.RUNIC_LITHOGRAPH}) {
            check(HitTier.byRarity(r, Variant.UNLIMITED) == HitTier.BIG, r + " should be BIG");
        }
        CardData typhlosionPrime = CardSets.card("hgss1", 110);
        // holo() is the foil flag and is checked apart from rarity.
        check(typhlosionPrime != null && typhlosionPrime.rarity() == Rarity.RARE_PRIME
                        && typhlosionPrime.holo()
                        && typhlosionPrime.name().equals("Eruptorch Prime")
                        && !typhlosionPrime.has(Variant.REVERSE),
                "hgss1 #110 Eruptorch Prime, foil, no Reverse");
        CardData hoOhTop = CardSets.card("hgss1", 111);
        CardData hoOhBottom = CardSets.card("hgss1", 112);
        check(hoOhTop != null && hoOhTop.rarity() == Rarity.RARE_HOLO_LEGEND
                        && hoOhTop.name().equals("Prismara LEGEND (Top)"),
                "hgss1 #111 is the top half of Prismara LEGEND");
        check(hoOhBottom != null && hoOhBottom.name().equals("Prismara LEGEND (Bottom)")
                        && !hoOhBottom.has(Variant.REVERSE),
                "hgss1 #112 is the bottom half of Prismara LEGEND, no Reverse");
        CardData alph = CardSets.card("hgss1", 124);
        // Rarity and foil are independent: this card's rarity is in the BIG group, yet holo() must
        // be false.
        check(alph != null && alph.rarity() == Rarity.RUNIC_LITHOGRAPH && !alph.holo(),
                "hgss1 #124 Runic Lithograph ONE, not foil");
        // Putting the literal first keeps the check from throwing if printedNumber is null; it
        // just fails.
        check("ONE".equals(alph.printedNumber()),
                "hgss1 #124 shows its printed number ONE (tooltip, binder)");
        check(CardSets.card("hgss1", 123).printedNumber().equals("123"),
                "hgss1 #123 keeps its own number");
        // hgss1 rarities as found in boosters
        check(CardSets.card("hgss1", 32).rarity() == Rarity.RARE,
                "hgss1 #32 Eruptorch is a Rare in boosters (theme deck holo)");
        check(CardSets.card("hgss1", 123).rarity() == Rarity.RARE_HOLO,
                "hgss1 #123 Red Ragewyrm sits on the holo sheet");
        // sv3pt5: only the big rarities keep the player waiting
        for (CardData c : CardSets.get("sv3pt5").cards()) {
            // Value -1 and booster price -1 both turn off the price path, so each tier comes from
            // rarity alone.
            HitTier t = HitTier.of(c, Variant.UNLIMITED, -1, -1);
            // Only five rarities have a pinned tier. Every other card must land below BIG, since
            // suspense() is true only for BIG and HUGE.
            switch (c.rarity()) {
                case SPECIAL_ILLUSTRATION_RARE, HYPER_RARE -> check(t == HitTier.HUGE,
                        c.name() + " should be HUGE");
                case ILLUSTRATION_RARE, ULTRA_RARE, DOUBLE_RARE -> check(t == HitTier.BIG,
                        c.name() + " should be BIG");
                default -> check(!t.suspense(), c.name() + " should not keep the player waiting");
            }
        }
        // swsh full arts: various V/VMAX variants
        check(CardSets.card("swsh7", 94).rarity() == Rarity.RARE_HOLO_V,
                "swsh7 #94 Nighttail V is a Rare Holo V");
        check(CardSets.card("swsh7", 95).rarity() == Rarity.RARE_HOLO_VMAX,
                "swsh7 #95 Nighttail VMAX is a Rare Holo VMAX");
        check(CardSets.card("swsh7", 188).rarity() == Rarity.ULTRA_RARE,
                "swsh7 #188 Nighttail V full art is an Ultra Rare");
        check(CardSets.card("swsh7", 189).rarity() == Rarity.RARE_ULTRA_ALT,
                "swsh7 #189 Nighttail V alternate art");
        check(CardSets.card("swsh7", 214).rarity() == Rarity.RARE_RAINBOW,
                "swsh7 #214 Nighttail VMAX rainbow");
        check(CardSets.card("swsh7", 215).rarity() == Rarity.RARE_RAINBOW_ALT,
                "swsh7 #215 Nighttail VMAX alternate art");
        check(CardSets.card("swsh7", 237).rarity() == Rarity.RARE_SECRET,
                "swsh7 #237 Metal Energy gold");
        check(HitTier.of(CardSets.card("swsh7", 215), Variant.UNLIMITED, -1, -1) == HitTier.HUGE,
                "Moonbreon is HUGE");
        check(HitTier.of(CardSets.card("swsh7", 94), Variant.UNLIMITED, -1, -1) == HitTier.BIG,
                "a V is BIG");
        // swsh9: VSTAR, secrets, Trainer Gallery (printed TG numbers)
        check(CardSets.card("swsh9", 18).rarity() == Rarity.RARE_HOLO_VSTAR,
                "swsh9 #18 Charzodon VSTAR");
        check(CardSets.card("swsh9", 154).rarity() == Rarity.RARE_ULTRA_ALT,
                "swsh9 #154 Charzodon V alternate art");
        check(CardSets.card("swsh9", 181).rarity() == Rarity.RARE_RAINBOW_ALT,
                "swsh9 #181 Brenmoorian Frostplume V secret");
        check(CardSets.card("swsh9", 186).rarity() == Rarity.RARE_SECRET, "swsh9 #186 Ultra Orb gold");
        CardData tg01 = CardSets.card("swsh9", 187);
        // printedNumber holds the TG label, while the lookup uses the set-wide number 187.
        check(tg01.rarity() == Rarity.TRAINER_GALLERY && "TG01".equals(tg01.printedNumber()),
                "swsh9 #187 is TG01 Blazetail");
        check(CardSets.card("swsh9", 209).rarity() == Rarity.TRAINER_GALLERY_ULTRA,
                "swsh9 #209 TG23 Nighttail VMAX");
        check(CardSets.card("swsh9", 216).rarity() == Rarity.TRAINER_GALLERY_SECRET,
                "swsh9 #216 TG30 gold VMAX");
        // TG24/TG26 have no Reverse Holo even though TCGdex lists one
        check(!CardSets.card("swsh9", 210).has(Variant.REVERSE)
                        && !CardSets.card("swsh9", 212).has(Variant.REVERSE),
                "TG24/TG26 have no Reverse Holo (TCGdex says so wrongly)");
        // Reached only when no check has thrown; this marks the test as passed.
        helper.succeed();
    }

}
