/*
 * Game tests that pin down the swsh45 data and how the mod uses it. They cover the card list with
 * its rarity counts, Reverse Holo rules and printed numbers, the pack generator's slot layout and
 * pull rates, coverage of every card, the binder layouts, and the Elite Trainer Box. Each test
 * fetches the set through CardSets by the SET id and stops at the first check that fails. The pack
 * tests draw every pack's RandomSource from a generator with a fixed seed, so a run is repeatable
 * and a failure reproduces with the same pulls.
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
 * Shining Fates (swsh45):
 *
 * <ul>
 *   <li>Set #155;</li>
 *   <li>195 Karten, Reverse Holo nur bis #73 und nur Common/Uncommon/Rare/Rare Holo (46 Karten);</li>
 *   <li>die Shiny Vault #74-#195, gedruckt als SV001-SV122;</li>
 *   <li>drei Amazing Rares (#17, #21, #46);</li>
 *   <li>kein Booster-Display;</li>
 *   <li>vier Wrapper.</li>
 * </ul> */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ShiningFatesGameTests {

    private ShiningFatesGameTests() {}

    private static final String TEMPLATE = "gametest_platform";

    private static void check(boolean ok, String msg) {
        if (!ok) throw new GameTestAssertException(msg);
    }

    private static final String SET = "swsh45";

    @GameTest(template = TEMPLATE)
    public static void setFileHasTheShinyVault(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set != null, "set loaded");
        check(set.modern(), "modern");
        check(set.release().equals(LocalDate.of(2021, 2, 19)),
                "released 19.02.2021: " + set.release());
        check(set.cards().size() == 195, "195 cards: " + set.cards().size());
        // Kein Booster-Display.
        check(set.box() == null, "no booster display");
        check(set.motifs() == 4, "four wrappers: " + set.motifs());

        // Tallies cards per rarity; merge with Integer::sum starts an absent rarity at 1.
        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        int reverse = 0;
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            // Every card needs a non-empty price series.
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            if (c.has(Variant.REVERSE)) {
                reverse++;
                // Reverse Holo gibt es nur außerhalb der Shiny Vault, und nur bis Rare Holo.
                check(c.number() <= 73,
                        "no Reverse in the Shiny Vault: #" + c.number());
                check(Set.of(Rarity.COMMON, Rarity.UNCOMMON, Rarity.RARE, Rarity.RARE_HOLO)
                        .contains(c.rarity()), "#" + c.number() + " " + c.rarity() + " as Reverse");
            }
        }
        // The expected counts sum to 195 (18+13+8+7+8+6+3+9+1+104+16+2). Map equality therefore
        // also fails if any rarity outside this list turns up.
        Map<Rarity, Integer> want = new EnumMap<>(Rarity.class);
        want.put(Rarity.COMMON, 18); want.put(Rarity.UNCOMMON, 13); want.put(Rarity.RARE, 8);
        want.put(Rarity.RARE_HOLO, 7); want.put(Rarity.RARE_HOLO_V, 8);
        want.put(Rarity.RARE_HOLO_VMAX, 6); want.put(Rarity.AMAZING_RARE, 3);
        want.put(Rarity.ULTRA_RARE, 9); want.put(Rarity.RARE_RAINBOW, 1);
        want.put(Rarity.SHINY_RARE, 104); want.put(Rarity.SHINY_ULTRA_RARE, 16);
        want.put(Rarity.RARE_SECRET, 2);
        check(count.equals(want), "rarities " + count);
        // Only Common, Uncommon, Rare and Rare Holo may be Reverse, and those four number
        // 18+13+8+7 = 46. Requiring 46 Reverse cards therefore means every one of them has a
        // Reverse print.
        check(reverse == 46, "46 cards as Reverse Holo: " + reverse);

        // Die drei Amazing Rares.
        for (int n : new int[]{17, 21, 46})
            check(set.card(n).rarity() == Rarity.AMAZING_RARE, "#" + n + " Amazing Rare");

        // Shiny Vault-Nummerierung SV001-SV122.
        check(set.card(74).printedNumber().equals("SV001")
                        && set.card(195).printedNumber().equals("SV122"),
                "Shiny Vault printed SV001-SV122: "
                        + set.card(74).printedNumber() + " / " + set.card(195).printedNumber());

        // Ein Amazing Rare zählt als Big Hit.
        check(HitTier.byRarity(Rarity.AMAZING_RARE, Variant.UNLIMITED)
                == HitTier.BIG, "an Amazing Rare is a big hit");

        // Vor dem Release gibt es keinen Preis.
        check(set.card(1).prices().at(LocalDate.of(2021, 2, 18)) < 0,
                "no price before release");
        // The set's position in the CardSets ordering must be 155.
        check(CardSets.index(SET) == 155, "swsh45 appended as set 155: " + CardSets.index(SET));
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheRates(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        final int packs = 20000;
        // Pack size is the sum of the slot counts, so a change to any slot's count shows up here.
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 10, "10 cards a pack: " + size);

        Map<Rarity, Integer> reverseSlot = new EnumMap<>(Rarity.class);
        Map<Rarity, Integer> rareSlot = new EnumMap<>(Rarity.class);
        // A fixed seed of 45 yields one seed per pack, so the 20000 packs are the same on every
        // run.
        RandomSource seeds = RandomSource.create(45L);
        for (int n = 0; n < packs; n++) {
            var pack = set.openPack(RandomSource.create(seeds.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());

            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                Rarity r = p.card().rarity();
                // Positions are fixed by slot order: cards 1-5 are Common, 6-8 Uncommon, card 9 is
                // the reverse slot and card 10 the rare slot. The plain slots always carry a null
                // variant.
                if (i < 5) {
                    check(r == Rarity.COMMON && p.variant() == null, "card " + (i + 1) + " Common: " + r);
                } else if (i < 8) {
                    check(r == Rarity.UNCOMMON && p.variant() == null, "card " + (i + 1) + " Uncommon: " + r);
                } else if (i == 8) {
                    // In the reverse slot, a Reverse pull must come from a card that has a Reverse
                    // print. Any other pull is tallied, so reverseSlot holds only pulls that
                    // replaced the Reverse.
                    if (p.variant() == Variant.REVERSE) {
                        check(p.card().has(Variant.REVERSE),
                                "Reverse only of reverse cards: #" + p.card().number());
                    } else {
                        reverseSlot.merge(r, 1, Integer::sum);
                    }
                } else {
                    // Der Rare-Slot ist Reverse-frei.
                    check(p.variant() == null, "Rare slot not Reverse");
                    rareSlot.merge(r, 1, Integer::sum);
                }
            }
        }

        // Ohne Reverse trifft der Reverse-Slot ausschließlich Shiny Rare/UR/RS.
        check(reverseSlot.keySet().stream().allMatch(r1 -> r1 == Rarity.SHINY_RARE || r1 == Rarity.SHINY_ULTRA_RARE
                        || r1 == Rarity.RARE_SECRET),
                "reverse slot hits " + reverseSlot);
        // Each pack has exactly one reverse slot and one rare slot, so dividing these counts by
        // packs gives a per-pack rate.
        rate(reverseSlot, packs, Rarity.SHINY_RARE, 0.2273);
        rate(reverseSlot, packs, Rarity.SHINY_ULTRA_RARE, 0.0896);
        rate(reverseSlot, packs, Rarity.RARE_SECRET, 0.0091);
        rate(rareSlot, packs, Rarity.RARE, 0.4652);
        rate(rareSlot, packs, Rarity.RARE_HOLO, 0.27);
        rate(rareSlot, packs, Rarity.RARE_HOLO_V, 0.1084);
        rate(rareSlot, packs, Rarity.RARE_HOLO_VMAX, 0.0544);
        rate(rareSlot, packs, Rarity.ULTRA_RARE, 0.0325);
        rate(rareSlot, packs, Rarity.AMAZING_RARE, 0.0576);
        rate(rareSlot, packs, Rarity.RARE_RAINBOW, 0.0119);
        helper.succeed();
    }

    /**
     * Passes when the observed share is within 4.5 binomial standard errors plus 0.002 of p, with
     * an unseen rarity counting as 0. For example, p = 0.2273 over 20000 packs gives sqrt(0.2273 ×
     * 0.7727 / 20000) ≈ 0.00296, so the tolerance is about 0.0133 + 0.002 = 0.0153.
     */
    private static void rate(Map<Rarity, Integer> seen, int packs, Rarity r, double p) {
        double got = (seen.getOrDefault(r, 0)) / (double) packs;
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
        check(Math.abs(got - p) <= tolerance, r + ": " + got + " instead of " + p);
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void everyCardAppears(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // Collects card numbers, so repeated pulls of the same card count once.
        Set<Integer> seen = new HashSet<>();
        RandomSource seeds = RandomSource.create(195L);
        // Höchstens 60000 Packs, bis alle 195 Karten gezogen sind.
        for (int n = 0; n < 60000 && seen.size() < 195; n++)
            for (CardSet.Pull p : set.openPack(RandomSource.create(seeds.nextLong()))) seen.add(p.card().number());
        // The loop above ends early once all 195 numbers are seen; reaching the pack cap with
        // fewer numbers fails here.
        check(seen.size() == 195, "all 195 cards pulled: " + seen.size());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        // Master Set: 195 Sleeves. Grandmaster Set: 241 Setkarten plus ein Promo, kein Reverse Shiny.
        check(BinderLayout.of(BinderMode.MASTER, SET)
                        .size() == 195,
                "Master: 195 sleeves");
        // The Grandmaster count of set cards is asked for separately from the layout, whose size
        // also includes the promo.
        int grand = BinderLayout
                .setSize(BinderMode.GRANDMASTER, SET);
        check(grand == 241, "Grandmaster set cards: 241, was " + grand);
        List<BinderLayout.Place> places = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        check(places.size() == grand + 1, "plus the one promo: " + places.size());
        // A negative slot means the layout has no place for that card. #100 lies in the Shiny
        // Vault (#74-#195), so a Reverse of it must not get a sleeve.
        check(BinderLayout
                .slotOf(places, new CardRef(SET, 100, Variant.REVERSE.id())) < 0,
                "no Reverse Shiny");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void standardProducts(GameTestHelper helper) {
        // Kein Display, also kein Case.
        check(CardSets.product(SET + "_case_unlimited") == null, "no case without a display");
        // The ETB's start date, its first price and the day-before check all use this release day.
        LocalDate release = LocalDate.of(2021, 2, 19);
        SealedProduct etb = CardSets.product(SET + "_etb");
        // cardCount 1 is the one promo; boosterCount is the 10 packs.
        check(etb != null && etb.boosterCount() == 10 && etb.cardCount() == 1, "ETB: 10 boosters and one promo");
        // Prices are in cents: 4999 on the release day is 49.99 $.
        check(etb.from().equals(release) && etb.prices().at(release) == 4999L, "ETB 49.99 $ from 19.02.2021");
        check(etb.prices().at(LocalDate.of(2021, 2, 18)) < 0, "no ETB before its release");
        // The stack is built with seed 5 and opened with seed 6, so the booster total must not
        // depend on the random source.
        ItemStack stack = SealedProductItem.stack(etb, RandomSource.create(5L));
        int packs = 0;
        for (ItemStack s : SealedProductItem.contents(stack,
                RandomSource.create(6L)))
            if (BoosterPackItem.setOf(s) != null) {
                check(BoosterPackItem.setOf(s).id().equals(SET), "boosters of the set");
                // Stack counts are added, so one stack of 10 and ten stacks of 1 both give 10.
                packs += s.getCount();
            }
        check(packs == 10, "ETB opens to 10 boosters: " + packs);
        helper.succeed();
    }
}
