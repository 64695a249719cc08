/*
 * Game tests that check the card set "sm115" loaded through CardSets: its card list, its pack
 * slots and pull rates, its binder layouts and its one sealed product with a promo card. Each test
 * reads the shared set data, runs its checks through check, which throws and fails the test on the
 * first false condition, and calls helper.succeed only once every check has passed. The random
 * tests draw every pack from a RandomSource seeded off one fixed master seed, so a run repeats the
 * same pulls and a failure can be replayed.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Checks the set with the Shiny Vault: its card file, the pack rates, the
 * binder layout and the Elite Trainer Box with its promo.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class HiddenFatesGameTests {

    /**
     * Every test here names this structure directly; with PrefixGameTestTemplate(false) the class
     * name is not put in front of it.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "sm115";

    private HiddenFatesGameTests() {
    }

    /**
     * Turns a false condition into a GameTestAssertException, which ends the test as failed with
     * the message; because of this the lines after a failed check never run.
     */
    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new GameTestAssertException(what);
        }
    }

    @GameTest(template = TEMPLATE)
    public static void setFileHasTheShinyVault(GameTestHelper helper) {
        CardSet s = CardSets.get(SET);
        check(s != null, "Veiled Destinies loaded");
        check(s.modern(), "modern");
        // (23. August 2019)
        check(s.release().equals(LocalDate.of(2019, 8, 23)), "released 23.08.2019: " + s.release());
        check(s.cards().size() == 163, "163 cards: " + s.cards().size());
        check(s.box() == null, "no booster box");
        check(s.weight() == null, "modern packs cannot be weighed");
        check(s.motifs() == 4, "four wrappers: " + s.motifs());
        check(s.cardVariants().equals(List.of(Variant.UNLIMITED, Variant.REVERSE)),
                "card prints " + s.cardVariants());

        // count the rarities and the cards that also come as Reverse Holo
        Map<Rarity, Integer> rarities = new EnumMap<>(Rarity.class);
        int reverseHolo = 0;
        for (CardData c : s.cards()) {
            rarities.merge(c.rarity(), 1, Integer::sum);
            // every card needs something for a price
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            if (c.has(Variant.REVERSE)) {
                reverseHolo++;
                check(c.number() <= 65 && c.rarity().rank() <= Rarity.RARE_HOLO.rank(),
                        "#" + c.number() + " " + c.rarity() + " as Reverse");
            }
            // 70-114 are SV01-45, 115-155 are SV46-86 (41 Full Arts),
            // 156-163 are SV87-94 (8 golds)
            if (c.number() >= 70) {
                // Maps the card number to its vault number and pads it to two digits: #70 gives 1
                // and "SV01", #118 gives 49 and "SV49", #163 gives 94 and "SV94".
                int shiny = c.number() - 69;
                check(c.printedNumber().equals((shiny < 10 ? "SV0" : "SV") + shiny), "#" + c.number() + " printed " + c.printedNumber());
                // the vault is foils only
                check(c.holo(), "#" + c.number() + " Shiny Vault card is foil");
            }
        }
        // The regular counts add up to 18+17+15+6+9+3+1 = 69 and the vault counts to 45+41+8 = 94,
        // which together make the 163 cards checked above.
        Map<Rarity, Integer> expected = new EnumMap<>(Rarity.class);
        expected.put(Rarity.COMMON, 18);
        expected.put(Rarity.UNCOMMON, 17);
        expected.put(Rarity.RARE, 15);
        expected.put(Rarity.RARE_HOLO, 6);
        expected.put(Rarity.RARE_HOLO_GX, 9);
        expected.put(Rarity.ULTRA_RARE, 3);
        expected.put(Rarity.RARE_RAINBOW, 1);
        // SV01-45
        expected.put(Rarity.SHINY_RARE, 45);
        // SV46-86
        expected.put(Rarity.SHINY_ULTRA_RARE, 41);
        // SV87-94
        expected.put(Rarity.RARE_SECRET, 8);
        check(rarities.equals(expected), "rarities " + rarities);
        check(reverseHolo == 56, "56 cards as Reverse Holo: " + reverseHolo);

        // the Shiny Vault ranges by rarity
        for (int n = 70; n <= 114; n++) {
            check(s.card(n).rarity() == Rarity.SHINY_RARE, "#" + n + " baby shiny");
        }
        for (int n = 115; n <= 155; n++) {
            check(s.card(n).rarity() == Rarity.SHINY_ULTRA_RARE, "#" + n + " Shiny GX / Shiny Vault Full Art");
        }
        for (int n = 156; n <= 163; n++) {
            check(s.card(n).rarity() == Rarity.RARE_SECRET, "#" + n + " gold");
        }
        // SV49 Shiny Charzodon GX
        CardData charz = s.card(118);
        check(charz.name().equals("Charzodon GX"), "SV49 Shiny Charzodon GX: " + charz.name());
        // Compares both cards on the same fixed day, since prices change over time; a negative
        // value from at means there is no price yet, as the next two checks show.
        check(charz.prices().at(LocalDate.of(2026, 9, 1)) > s.card(9).prices().at(LocalDate.of(2026, 9, 1)),
                "the shiny Charzodon GX is worth more than the regular one");

        // no price before the release date
        check(s.card(1).prices().at(LocalDate.of(2019, 8, 22)) < 0, "no price before release");
        check(s.card(1).prices().at(LocalDate.of(2019, 8, 23)) > 0, "a price on release day");
        // appended behind the last set, so no other set moves its index
        check(CardSets.index("smp") == 55 && CardSets.index(SET) == 56,
                "smp and sm115 appended behind jp_qsgs");
        helper.succeed();
    }

    /**
     * The pack must be 5 Commons, 3 Uncommons, one Reverse Holo or Shiny Vault
     * card and one Rare, with Holo GX, Ultra Rare and Rainbow only in the Rare
     * slot.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheShinyVaultRates(GameTestHelper helper) {
        CardSet s = CardSets.get(SET);
        // Sums the count of every slot, so a slot that gains or loses a card changes this total of
        // 10.
        int size = s.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 10, "10 cards a pack: " + size);

        int packs = 20000;
        Map<Rarity, Integer> reverse = new EnumMap<>(Rarity.class);
        Map<Rarity, Integer> rare = new EnumMap<>(Rarity.class);
        int openedVault = 0;
        // Fixed master seed: each pack gets its own RandomSource made from the next long of this
        // one, so all 20000 packs come out the same on every run.
        RandomSource rng = RandomSource.create(115L);
        for (int i = 0; i < packs; i++) {
            List<CardSet.Pull> pull = s.openPack(RandomSource.create(rng.nextLong()));
            check(pull.size() == size, "pack of " + pull.size());
            boolean vault = false;
            for (int j = 0; j < size; j++) {
                var p = pull.get(j);
                Rarity r = p.card().rarity();
                // Reverse Holos and Shiny Vault cards only as the ninth card
                if (p.variant() == Variant.REVERSE) {
                    check(j == 8 && p.card().has(Variant.REVERSE),
                            "Reverse #" + p.card().number() + " at card " + (j + 1));
                }
                if (p.card().number() >= 70) {
                    check(j == 8 && p.variant() == null, "Shiny Vault #" + p.card().number() + " at card " + (j + 1));
                    vault = true;
                }
                if (r == Rarity.RARE_HOLO_GX || r == Rarity.ULTRA_RARE || r == Rarity.RARE_RAINBOW) {
                    check(j == 9, r + " at card " + (j + 1) + ", not in the Rare slot");
                }
                // Positions 0-4 must be plain Commons and 5-7 plain Uncommons; slot 9 (index 8) is
                // tallied only when it is not a Reverse, and index 9 is always tallied as the
                // Rare.
                if (j < 5) {
                    check(r == Rarity.COMMON && p.variant() == null, "card " + (j + 1) + " Common: " + r);
                } else if (j < 8) {
                    check(r == Rarity.UNCOMMON && p.variant() == null, "card " + (j + 1) + " Uncommon: " + r);
                } else if (j == 8 && p.variant() == null) {
                    reverse.merge(r, 1, Integer::sum);
                } else if (j == 9) {
                    rare.merge(r, 1, Integer::sum);
                }
            }
            if (vault) {
                openedVault++;
            }
        }

        rate(reverse, packs, Rarity.SHINY_RARE, 0.211111);
        rate(reverse, packs, Rarity.SHINY_ULTRA_RARE, 0.106349);
        rate(reverse, packs, Rarity.RARE_SECRET, 0.015873);

        rate(rare, packs, Rarity.RARE, 0.6);
        rate(rare, packs, Rarity.RARE_HOLO, 0.2);
        rate(rare, packs, Rarity.RARE_HOLO_GX, 0.15);
        rate(rare, packs, Rarity.ULTRA_RARE, 0.038889);
        rate(rare, packs, Rarity.RARE_RAINBOW, 0.011111);

        // a Shiny Vault card in one pack in three
        double share = (double) openedVault / packs;
        // Allows a fixed 0.015 on either side of one third rather than the binomial margin that
        // rate uses.
        check(Math.abs(share - 0.333333) <= 0.015,
                "Shiny Vault in " + share + " of the packs, model 1 in 3");
        helper.succeed();
    }

    private static void rate(Map<Rarity, Integer> seen, int packs, Rarity r, double p) {
        double got = (double) seen.getOrDefault(r, 0) / packs;
        // A 4.5-sigma binomial margin plus 0.002; for p = 0.6 over 20000 packs it is
        // 4.5·sqrt(0.24/20000) + 0.002 ≈ 0.0176, and for p = 0.015873 it is about 0.0060.
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
        check(Math.abs(got - p) <= tolerance, r + ": " + got + " instead of " + p);
    }

    /**
     * Every one of the 94 Shiny Vault cards must be pullable, and cards taken
     * out of a booster pack keep their print as items.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void everyShinyVaultCardAppears(GameTestHelper helper) {
        CardSet s = CardSets.get(SET);
        Set<Integer> seen = new HashSet<>();
        RandomSource rng = RandomSource.create(49L);
        // Stops as soon as all 94 vault numbers (70-163) have turned up, so 60000 packs is only an
        // upper limit for the seeded run.
        for (int i = 0; i < 60000 && seen.size() < 94; i++) {
            for (var pull : s.openPack(RandomSource.create(rng.nextLong()))) {
                if (pull.card().number() >= 70) {
                    seen.add(pull.card().number());
                }
            }
        }
        check(seen.size() == 94, "all 94 Shiny Vault cards pulled: " + seen.size());

        var pack = BoosterPackItem.stack(s, 7);
        for (var pull : BoosterPackItem.pulls(pack, RandomSource.create(0))) {
            // The card's variant comes from the pull together with the pack stack's own variant; a
            // pull with no variant must end up as an UNLIMITED item, as the next check expects.
            var item = CardItem.stack(pull.card(), pull.variantIn(BoosterPackItem.variantOf(pack)));
            check(CardItem.variantOf(item) == (pull.variant() == null ? Variant.UNLIMITED : pull.variant()),
                    "card keeps its print");
        }
        helper.succeed();
    }

    /**
     * Master and Grandmaster binders: 163 and 219 sleeves of the set, with the
     * promo SM210 behind the Grandmaster, and no Reverse shiny Charzodon GX.
     */
    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        check(BinderLayout.of(BinderMode.MASTER, SET).size() == 163, "Master: 163 sleeves");
        // 219 is the 163 cards plus one Reverse sleeve for each of the 56 Reverse Holo cards
        // counted in the first test.
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, SET) == 219, "Grandmaster: 219 sleeves of the set, was " + BinderLayout.setSize(BinderMode.GRANDMASTER, SET));
        var grand = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        check(grand.size() == 220, "and the promo SM210 behind them, was " + grand.size());
        check(BinderLayout.slotOf(grand, new CardRef(SET, 118, Variant.REVERSE.id())) < 0,
                "no Reverse shiny Charzodon GX");
        check(BinderLayout.slotOf(grand, new CardRef("smp", 210)) >= 0,
                "SM210 in the Grandmaster");
        helper.succeed();
    }

    /**
     * The Elite Trainer Box is the only product: 10 boosters and the promo
     * SM210, which has a price only from the box's first day on. There is no
     * case either.
     */
    @GameTest(template = TEMPLATE)
    public static void eliteTrainerBoxHoldsTenPacksAndThePromo(GameTestHelper helper) {
        CardSet s = CardSets.get(SET);
        check(s.products().size() == 1, "one standard product: " + s.products().size());
        // (20. September 2019)
        var etb = CardSets.product(SET + "_etb");
        check(etb != null && etb.boosterCount() == 10 && etb.cardCount() == 1,
                "ETB: 10 boosters, 1 card");
        check(etb.from().equals(LocalDate.of(2019, 9, 20)), "ETB from 20.09.2019: " + etb.from());
        // Prices are whole hundredths, so 4999 is the 49.99 in the message, and it must apply on
        // the product's first day.
        check(etb.prices().at(etb.from()) == 4999, "ETB 49.99 $ on its first day: " + etb.prices().at(etb.from()));
        check(etb.prices().at(etb.from().minusDays(1)) < 0, "no ETB before it existed");

        // The stack and its contents use separate seeds, 5 and 6, so the opened contents come out
        // the same on every run.
        var stack = SealedProductItem.stack(etb, RandomSource.create(5));
        int packs = 0;
        Map<String, Integer> cards = new HashMap<>();
        for (var s2 : SealedProductItem.contents(stack, RandomSource.create(6))) {
            // Booster stacks count toward the pack total by stack size, card stacks are tallied
            // under "set#number", and any other stack is ignored.
            if (BoosterPackItem.setOf(s2) != null) {
                check(BoosterPackItem.setOf(s2).id().equals(SET), "Veiled Destinies boosters");
                packs += s2.getCount();
            } else if (CardItem.refOf(s2) != null) {
                cards.merge(CardItem.refOf(s2).set() + "#"
                        + CardItem.refOf(s2).number(), s2.getCount(), Integer::sum);
            }
        }
        check(packs == 10 && cards.equals(Map.of("smp#210", 1)),
                "opens to 10 boosters and SM210: " + packs + " " + cards);

        var promo = CardSets.card("smp", 210);
        check(promo != null && promo.prices().at(LocalDate.of(2019, 9, 19)) < 0
                && promo.prices().at(LocalDate.of(2019, 9, 20)) > 0,
                "SM210 only from the ETB on");

        // no display, so no case either
        check(CardSets.product(SET + "_case_unlimited") == null, "no case without a display");
        helper.succeed();
    }
}
