/*
 * Game tests for the cel25 set, run by NeoForge's game test framework. They check the set file as
 * loaded through CardSets, the rarity mix and slot rules over many seeded packs, the binder sizes,
 * and what the sealed products open into. Every test seeds its own RandomSource, so a failure
 * comes back the same on the next run. A failed check throws GameTestAssertException, which stops
 * that test; only a test that reaches helper.succeed() passes.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;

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
 * Celebrations ({@code cel25}): the set file, the mix in a pack, the binder
 * and the sealed products.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CelebrationsGameTests {

    private static final String TEMPLATE = "gametest_platform";

    private static final String SET = "cel25";

    private CelebrationsGameTests() {}

    /**
     * Needs no helper, so static code such as perPack can fail the running test just by throwing.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    @GameTest(template = TEMPLATE)
    public static void setFileHasTheClassicCollection(GameTestHelper helper) {
        // CardSets logs and skips a set file it cannot read, so get returns null here; the check
        // throws before set.modern() is called.
        CardSet set = CardSets.get(SET);
        check(set != null, "set loaded");
        check(set.modern(), "modern");
        check(set.release().equals(LocalDate.of(2021, 10, 8)),
                "released 08.10.2021: " + set.release());
        check(set.cards().size() == 50, "50 cards: " + set.cards().size());
        check(set.box() == null, "no booster display");
        check(!set.has(Variant.REVERSE), "no reverse print");

        // The tally is compared with want as whole maps, so an extra rarity or a wrong count
        // fails. The wanted counts 12+5+4+2+1+1+25 add up to the 50 cards.
        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            check(!c.has(Variant.REVERSE), "no Reverse card: #" + c.number());
        }
        Map<Rarity, Integer> want = new EnumMap<>(Rarity.class);
        want.put(Rarity.RARE_HOLO, 12);
        want.put(Rarity.RARE_HOLO_SPECIAL, 5);
        want.put(Rarity.RARE_HOLO_V, 4);
        want.put(Rarity.RARE_HOLO_VMAX, 2);
        want.put(Rarity.ULTRA_RARE, 1);
        want.put(Rarity.RARE_SECRET, 1);
        want.put(Rarity.CLASSIC_COLLECTION, 25);
        check(count.equals(want), "rarities " + count);
        // Cards 26 to 50 are the Classic Collection: their number in the set and their printed
        // number differ.
        check(set.card(26).printedNumber().equals("CC001")
                && set.card(50).printedNumber().equals("CC025"),
                "Classic Collection printed CC001-CC025: "
                + set.card(26).printedNumber() + " / " + set.card(50).printedNumber());
        // prices().at gives a negative value for a day that has no price yet, here the day before
        // release.
        check(set.card(1).prices().at(LocalDate.of(2021, 10, 7)) < 0, "no price before release");
        // Appended at the end, so no stored index moves.
        check(CardSets.index(SET) == 156, "cel25 appended as set 156: " + CardSets.index(SET));
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheRates(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        int packs = 20000;
        // Pack size is the sum of the slot counts and must come to 4.
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 4, "4 cards a pack: " + size);

        Map<Rarity, Integer> seen = new EnumMap<>(Rarity.class);
        // One master source seeded 25 hands each pack its own seeded RandomSource, so every pack
        // is reproducible.
        RandomSource random = RandomSource.create(25L);
        for (int n = 0; n < packs; n++) {
            List<CardSet.Pull> pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                check(p.variant() == null, "no reverse in a pack");
                Rarity r = p.card().rarity();
                // Only the 4th place can draw the Classic Collection.
                if (r == Rarity.CLASSIC_COLLECTION) {
                    // i counts from 0, so 3 is the fourth place.
                    check(i == 3, "the Classic Collection only in the fourth place, was " + (i + 1));
                }
                seen.merge(r, 1, Integer::sum);
            }
        }

        // Expected cards of each rarity per pack, with a tolerance.
        perPack(seen, packs, Rarity.CLASSIC_COLLECTION, 0.401, 0.03);
        // The seven expected values add up to 4.0000, the pack size, so every card pulled must
        // have one of these rarities.
        perPack(seen, packs, Rarity.RARE_HOLO, 2.601, 0.06);
        perPack(seen, packs, Rarity.RARE_HOLO_SPECIAL, 0.619, 0.03);
        perPack(seen, packs, Rarity.RARE_HOLO_V, 0.244, 0.02);
        perPack(seen, packs, Rarity.RARE_HOLO_VMAX, 0.0925, 0.012);
        perPack(seen, packs, Rarity.ULTRA_RARE, 0.0389, 0.008);
        perPack(seen, packs, Rarity.RARE_SECRET, 0.0036, 0.003);
        helper.succeed();
    }

    /**
     * Divides the total by the packs opened, and a rarity never seen counts as 0. Example: 52,000
     * Rare Holo cards in 20,000 packs is 2.6 a pack, within 0.06 of 2.601, so it passes.
     */
    private static void perPack(Map<Rarity, Integer> seen, int packs, Rarity r, double expected, double tolerance) {
        double got = (double) seen.getOrDefault(r, 0) / packs;
        check(Math.abs(got - expected) <= tolerance,
                r + ": " + got + " cards a pack instead of " + expected);
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void everyCardAppears(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        Set<Integer> seen = new HashSet<>();
        RandomSource random = RandomSource.create(50L);
        // Stops as soon as all 50 numbers are seen, or after 60,000 packs; the 1200-tick timeout
        // leaves room for the long case.
        for (int n = 0; n < 60000 && seen.size() < 50; n++) {
            for (CardSet.Pull p : set.openPack(RandomSource.create(random.nextLong()))) {
                seen.add(p.card().number());
            }
        }
        check(seen.size() == 50, "all 50 cards pulled: " + seen.size());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        // The Master layout holds only the set's own 50 cards.
        check(BinderLayout.of(BinderMode.MASTER, SET).size() == 50, "Master: 50 sleeves");
        // The Grandmaster binder holds the set's 50 cards plus the one promo that belongs to it.
        int grand = BinderLayout.setSize(BinderMode.GRANDMASTER, SET);
        // setSize counts only the set's own cards, while the size of the layout also counts the
        // promo.
        check(grand == 50, "Grandmaster set cards: 50, was " + grand);
        check(BinderLayout.of(BinderMode.GRANDMASTER, SET).size() == 51, "plus the one promo");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void standardProducts(GameTestHelper helper) {
        // There is no booster display, so there is no case either.
        check(CardSets.product("cel25_case_unlimited") == null, "no case without a display");
        // The same release day is used below for the ETB price and for checking which random sets
        // were in the shops.
        LocalDate release = LocalDate.of(2021, 10, 8);

        SealedProduct etb = CardSets.product("cel25_etb");
        check(etb != null && etb.boosterCount() == 10 && etb.randomBoosterCount() == 5
                && etb.cardCount() == 1,
                "ETB: 10 + 5 random boosters and one promo");
        // Prices are whole cents, so 4999 is 49.99.
        check(etb.from().equals(release) && etb.prices().at(release) == 4999,
                "ETB 49.99 $ from 08.10.2021");
        check(etb.prices().at(LocalDate.of(2021, 10, 7)) < 0, "no ETB before its release");

        // The Pokémon Center ETB is not the same: 13 boosters, 6 from other sets.
        SealedProduct pc = CardSets.product("cel25_etb_critter_center");
        check(pc != null && pc.boosterCount() == 13 && pc.randomBoosterCount() == 6
                && pc.cardCount() == 1 && pc.sellersOnly(),
                "PC ETB: 13 + 6 random boosters, one promo, sellers only");

        for (SealedProduct p : List.of(etb, pc)) {
            // Opening yields this set's boosters and those of the other sets —
            // and the other sets are from the era of the product, not of the day.
            int own = p.boosterCount();
            int random = p.randomBoosterCount();
            // Each product is made from one seed and opened from another, seed + 100, so 20
            // different products get checked.
            for (long seed = 1; seed <= 20; seed++) {
                ItemStack stack = SealedProductItem.stack(p, RandomSource.create(seed));
                int mine = 0;
                int other = 0;
                for (ItemStack s : SealedProductItem.contents(stack, RandomSource.create(seed + 100))) {
                    CardSet set = BoosterPackItem.setOf(s);
                    // Stacks with no booster set are left out, so only boosters are counted.
                    if (set == null) continue;
                    // One stack can hold several boosters, so the stack count is added, not 1.
                    if (set.id().equals(SET)) mine += s.getCount();
                    else {
                        // A random booster comes from a set in the shops on the release day.
                        check(List.of("swsh1", "swsh2", "swsh3", "swsh4",
                                        "swsh5", "swsh6", "swsh7").contains(set.id()),
                                p.id() + ": random booster of " + set.id());
                        // The random set's unlimited print has to be on sale on the product's
                        // release day, not on the day the test runs.
                        check(set.print(Variant.UNLIMITED).inStores(release),
                                p.id() + ": " + set.id() + " in the shops");
                        other += s.getCount();
                    }
                }
                // Every opening must give exactly 10 + 5 for the ETB and 13 + 6 for the other ETB.
                check(mine == own && other == random,
                        p.id() + " opens to " + mine + " + " + other + " boosters");
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void randomBoostersKeepTheOldSeeds(GameTestHelper helper) {
        SealedProduct etb = CardSets.product("cel25_etb");
        // Sorted, so the comparison with the expected list does not depend on the order of the
        // pool.
        List<String> pool = etb.randomPool(etb.randomBoosters().get(0)).stream()
                .map(CardSet::id).sorted().toList();
        check(pool.equals(List.of("swsh1", "swsh2", "swsh3", "swsh4",
                "swsh5", "swsh6", "swsh7")), "pool on the release day: " + pool);

        Set<String> seen = new HashSet<>();
        for (long seed = 1; seed <= 40; seed++) {
            ItemStack stack = SealedProductItem.stack(etb, RandomSource.create(seed));
            // The product keeps its seed as a BOOSTER_SEED component on the stack.
            long productSeed = stack.get(ModComponents.BOOSTER_SEED.get());
            // Replays the product seed: the own boosters should carry its successive nextLong
            // values, in order.
            RandomSource old = RandomSource.create(productSeed);

            // Two openings give the same contents, whatever random is passed.
            List<ItemStack> got = SealedProductItem.contents(stack, RandomSource.create(1));
            // Opened with a different random than got, so any difference would show that the
            // contents depend on the random passed.
            List<ItemStack> again = SealedProductItem.contents(stack, RandomSource.create(2));

            // The product's own boosters come first and keep the seeds drawn
            // from the product's seed; the random boosters follow.
            int i = 0;
            for (ItemStack s : got) {
                if (BoosterPackItem.setOf(s) == null) continue;
                // i counts only booster stacks, so the first boosterCount of them are the
                // product's own and each takes the next seed from old.
                if (i < etb.boosterCount()) {
                    check(BoosterPackItem.setOf(s).id().equals(SET), "own boosters first");
                    check(s.get(ModComponents.BOOSTER_SEED.get()) == old.nextLong(),
                            "own booster " + i + " keeps its seed");
                } else {
                    seen.add(BoosterPackItem.setOf(s).id());
                }
                i++;
            }
            check(got.size() == again.size(), "same contents twice");
            // Compares position by position, items and components both, so the order must match as
            // well.
            for (int k = 0; k < got.size(); k++) {
                check(ItemStack.isSameItemSameComponents(got.get(k), again.get(k)),
                        "same item " + k + " twice");
            }
        }
        // Over 40 products, at least two pool sets must show up and none from outside the pool.
        check(pool.containsAll(seen) && seen.size() >= 2, "several sets of the pool turn up: " + seen);
        helper.succeed();
    }
}
