/*
 * Runs NeoForge game tests over the g1 set: the set file with its rarities, Reverse prints and RC
 * subset numbers, the slot layout and rates of seeded packs, coverage of all 115 cards, the Master
 * and Grandmaster binder layouts, and the ETB product. Each test fetches what it needs from
 * CardSets, BinderLayout or SealedProductItem, fails through check, and ends with helper.succeed.
 * The pack test tallies pulls per slot into maps and passes them to rate, which compares each
 * share with an expected probability.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.open.HitTier;

import java.time.LocalDate;
import java.util.EnumMap;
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
 * Generations ({@code g1}): 115 cards including the RC subset. The Grandmaster binder
 * also holds the 69 Reverse Holos, 184 set cards in all.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class GenerationsGameTests {
    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "g1";

    private GenerationsGameTests() {}

    /**
     * Throws on the first failed condition, so the rest of that test does not run.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    @GameTest(template = TEMPLATE)
    public static void setFileHasTheSubset(GameTestHelper helper) {
        // When the set is missing, check throws before set.modern() is reached.
        CardSet set = CardSets.get(SET);
        check(set != null, "set loaded");
        check(set.modern(), "modern");
        check(set.release().equals(LocalDate.of(2016, 2, 22)), "released 22.02.2016: " + set.release());
        check(set.cards().size() == 115, "115 cards: " + set.cards().size());
        // No booster display, but four pack wrappers.
        check(set.box() == null, "no booster display");
        check(set.motifs() == 4, "four wrappers: " + set.motifs());

        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        int reverse = 0;
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            // A card passes with any non-empty price history, unlike the jp tests that demand a
            // price at release.
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            if (c.has(Variant.REVERSE)) {
                reverse++;
                // Numbers 84 to 115 are the 32-card subset, so a Reverse print must sit at 83 or
                // below.
                check(c.number() <= 83, "no Reverse in the subset: #" + c.number());
                check(java.util.Set.of(Rarity.COMMON, Rarity.ENERGY, Rarity.UNCOMMON,
                        Rarity.RARE, Rarity.RARE_HOLO).contains(c.rarity()),
                        "#" + c.number() + " " + c.rarity() + " as Reverse");
            }
        }
        // The main set is 19+9+25+11+5+12+2 = 83 cards and the subset 13+12+7 = 32, which adds up
        // to 115.
        Map<Rarity, Integer> want = new EnumMap<>(Rarity.class);
        want.put(Rarity.COMMON, 19);
        want.put(Rarity.ENERGY, 9);
        want.put(Rarity.UNCOMMON, 25);
        want.put(Rarity.RARE, 11);
        want.put(Rarity.RARE_HOLO, 5);
        want.put(Rarity.RARE_HOLO_EX, 12);
        want.put(Rarity.ULTRA_RARE, 2);
        want.put(Rarity.SUBSET_COMMON, 13);
        want.put(Rarity.SUBSET_UNCOMMON, 12);
        want.put(Rarity.SUBSET_ULTRA, 7);
        check(count.equals(want), "rarities " + count);
        // Adding 69 Reverse prints to the 115 cards gives the 184 set cards the Grandmaster binder
        // expects.
        check(reverse == 69, "69 cards as Reverse Holo: " + reverse);
        check(set.card(84).printedNumber().equals("RC1")
                        && set.card(115).printedNumber().equals("RC32"),
                "subset printed RC1-RC32: " + set.card(84).printedNumber() + " / " + set.card(115).printedNumber());
        check(set.card(25).rarity() == Rarity.ULTRA_RARE && set.card(29).rarity() == Rarity.ULTRA_RARE,
                "the two full arts #25 and #29");
        check(HitTier.byRarity(Rarity.SUBSET_ULTRA, Variant.UNLIMITED) == HitTier.BIG,
                "a subset ultra rare is a big hit");
        // at returns a negative value for a day before the price history starts.
        check(set.card(1).prices().at(LocalDate.of(2016, 2, 21)) < 0, "no price before release");
        check(CardSets.index(SET) == 154, "g1 appended as set 154: " + CardSets.index(SET));
        helper.succeed();
    }

    /**
     * A longer timeout gives room for opening 20 000 packs.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheSheets(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        int packs = 20_000;
        // The pack size is summed from the slot counts, so a change in the slot layout shows up
        // here first.
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 10, "10 cards a pack: " + size);

        Map<Rarity, Integer> rareSlot = new EnumMap<>(Rarity.class);
        Map<Rarity, Integer> subsetHit = new EnumMap<>(Rarity.class);
        int energy = 0;
        RandomSource random = RandomSource.create(7L);
        for (int n = 0; n < packs; n++) {
            // Each pack gets its own RandomSource seeded from the master random, so every pack
            // follows from seed 7 alone.
            List<CardSet.Pull> pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                Rarity r = p.card().rarity();
                // Positions 0–3 are Common or Energy, 4–5 Uncommon, 6 Reverse, 7 subset common, 8
                // subset uncommon or ultra, 9 the rare slot; a null variant means the plain print.
                if (i < 4) {
                    check((r == Rarity.COMMON || r == Rarity.ENERGY) && p.variant() == null,
                            "card " + (i + 1) + " Common/Energy: " + r);
                    if (r == Rarity.ENERGY) energy++;
                } else if (i < 6) {
                    check(r == Rarity.UNCOMMON && p.variant() == null, "card " + (i + 1) + " Uncommon: " + r);
                } else if (i == 6) {
                    check(p.variant() == Variant.REVERSE && p.card().has(Variant.REVERSE),
                            "card 7 a Reverse Holo");
                } else if (i == 7) {
                    check(r == Rarity.SUBSET_COMMON && p.variant() == null, "card 8 subset common: " + r);
                } else if (i == 8) {
                    check(r == Rarity.SUBSET_UNCOMMON || r == Rarity.SUBSET_ULTRA,
                            "card 9 subset: " + r);
                    // Tallied for the SUBSET_ULTRA rate below.
                    subsetHit.merge(r, 1, Integer::sum);
                } else {
                    check(p.variant() == null, "Rare slot not Reverse");
                    rareSlot.merge(r, 1, Integer::sum);
                }
            }
        }

        // Expected share of packs per rarity in the subset and rare slots.
        rate(subsetHit, packs, Rarity.SUBSET_ULTRA, 0.28);
        // The four rare-slot rates sum to 1.000001, so together they cover the whole slot.
        rate(rareSlot, packs, Rarity.RARE_HOLO, 0.105556);
        rate(rareSlot, packs, Rarity.RARE_HOLO_EX, 0.205556);
        rate(rareSlot, packs, Rarity.ULTRA_RARE, 0.022222);
        rate(rareSlot, packs, Rarity.RARE, 0.666667);
        // Energies can only come from the first four positions, so this is their count per pack.
        double energies = (double) energy / packs;
        check(Math.abs(energies - 0.89256) < 0.03,
                "about 0.89 energies a pack: " + energies);
        helper.succeed();
    }

    // Binomial check: within 4.5 standard errors of the expected rate, plus a small slack.
    private static void rate(Map<Rarity, Integer> seen, int packs, Rarity r, double p) {
        double got = (double) seen.getOrDefault(r, 0) / packs;
        // For example p = 0.28 over 20 000 packs: √(0.28 × 0.72 / 20 000) ≈ 0.00318, times 4.5
        // gives ≈ 0.0143, plus 0.002 makes ≈ 0.0163, so 0.264 to 0.296 passes.
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
        check(Math.abs(got - p) <= tolerance, r + ": " + got + " instead of " + p);
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void everyCardAppears(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        Set<Integer> seen = new HashSet<>();
        // The loop stops once all 115 numbers are seen or after 40 000 packs, so a card that never
        // drops fails the check below instead of keeping the loop running.
        RandomSource random = RandomSource.create(115L);
        for (int n = 0; n < 40_000 && seen.size() < 115; n++)
            for (CardSet.Pull p : set.openPack(RandomSource.create(random.nextLong())))
                seen.add(p.card().number());
        check(seen.size() == 115, "all 115 cards pulled: " + seen.size());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        // Master binder: the 115 cards of the set.
        check(BinderLayout.of(BinderMode.MASTER, SET).size() == 115, "Master: 115 sleeves");
        // Grandmaster binder: 184 set cards, Reverse Holos included, plus the promo.
        int grand = BinderLayout.setSize(BinderMode.GRANDMASTER, SET);
        // setSize counts only set cards, while of() also lists the promo, hence the + 1 below.
        check(grand == 184, "Grandmaster set cards: 184, was " + grand);
        List<BinderLayout.Place> places = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        check(places.size() == grand + 1, "plus the one promo: " + places.size());
        // A subset card has no Reverse Holo sleeve.
        check(BinderLayout.slotOf(places, new CardRef(SET, 90, Variant.REVERSE.id())) < 0,
                "no Reverse subset card");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void standardProducts(GameTestHelper helper) {
        // g1 has no booster display, so no case product id exists.
        check(CardSets.product(SET + "_case_unlimited") == null, "no case without a display");

        // The ETB release date differs from the set's 22.02.2016 release.
        LocalDate release = LocalDate.of(2016, 7, 1);
        SealedProduct etb = CardSets.product(SET + "_etb");
        check(etb != null && etb.boosterCount() == 10 && etb.cardCount() == 1,
                "ETB: 10 boosters and one promo");
        // 4999 is in cents, read as 49.99 $.
        check(etb.from().equals(release) && etb.prices().at(release) == 4999,
                "ETB 49.99 $ from 01.07.2016");
        check(etb.prices().at(LocalDate.of(2016, 6, 30)) < 0, "no ETB before its release");

        // Opening the ETB yields the boosters of this set through the normal item.
        ItemStack stack = SealedProductItem.stack(etb, RandomSource.create(5L));
        int packs = 0;
        for (ItemStack s : SealedProductItem.contents(stack, RandomSource.create(6L)))
            if (BoosterPackItem.setOf(s) != null) {
                check(BoosterPackItem.setOf(s).id().equals(SET), "boosters of the set");
                // Stack sizes are added, so the total reaches 10 whether the boosters come as one
                // stack or several.
                packs += s.getCount();
            }
        check(packs == 10, "ETB opens to 10 boosters: " + packs);
        helper.succeed();
    }
}
