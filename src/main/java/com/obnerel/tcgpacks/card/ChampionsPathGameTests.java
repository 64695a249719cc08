/*
 * Game tests that load the swsh35 set through CardSets and check its card data, pack opening,
 * binder layout and sealed product. Each test method stands alone on the gametest_platform
 * template. A test fails at the first check that throws GameTestAssertException and passes only by
 * reaching helper.succeed(). The pack tests draw thousands of packs, each from its own
 * RandomSource seeded by one master generator, so every run draws the same packs. The rate helper
 * compares rare-slot frequencies against expected probabilities. The tests share only the set id
 * and template constants, so their order does not matter.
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Champion's Path set (swsh35): its cards, pack rates,
 * binder layout and Elite Trainer Box.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ChampionsPathGameTests {

    /**
     * With PrefixGameTestTemplate(false), this template name is used as given rather than prefixed
     * with the class name.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "swsh35";

    /**
     * The class only holds static test methods, so it is never instantiated.
     */
    private ChampionsPathGameTests() {
    }

    /** Fails the test with the given message unless the condition holds. */
    private static void check(boolean condition, String message) {
        // Throwing stops the current test at the first failing check, so later checks in the same
        // method are not evaluated once one fails.
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    @GameTest(template = TEMPLATE)
    public static void setFileHasTheSecretRares(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set != null, "Victor's Road loaded");
        check(set.modern(), "modern");
        check(set.release().equals(LocalDate.of(2020, 9, 25)),
                "released 25.09.2020: " + set.release());
        check(set.cards().size() == 80, "80 cards: " + set.cards().size());
        check(set.box() == null, "no booster box");
        check(set.weight() == null, "modern packs cannot be weighed");
        check(set.motifs() == 4, "four wrappers: " + set.motifs());

        // List.equals compares element by element, so the set must offer exactly these two prints
        // in this order.
        check(set.cardVariants().equals(List.of(Variant.UNLIMITED, Variant.REVERSE)),
                "card prints " + set.cardVariants());

        // 80 cards: 21 Common, 23 Uncommon, 10 holo, 11 holo V, 3 holo VMAX,
        // 5 Ultra Rare, 5 Rainbow, 2 shiny.
        var count = new EnumMap<Rarity, Integer>(Rarity.class);
        // Counts cards that offer the REVERSE print; the check inside the loop also bounds each
        // such card by number and rarity rank.
        int reverse = 0;
        for (CardData c : set.cards()) {
            // merge with Integer::sum adds a rarity at 1 on its first card and increments it
            // afterwards, so count ends as a tally with keys only for rarities that occur.
            count.merge(c.rarity(), 1, Integer::sum);
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            if (c.has(Variant.REVERSE)) {
                reverse++;
                // Reverse only up to #68 and up to Rare Holo.
                check(c.number() <= 68 && c.rarity().rank() <= Rarity.RARE_HOLO.rank(),
                        "#" + c.number() + " " + c.rarity() + " as Reverse");
            }
        }
        // EnumMap.equals needs identical keys and values, so a card of any unlisted rarity, such
        // as plain RARE, adds a key and fails the check. The values sum to 21+23+10+11+3+5+5+2 =
        // 80, matching the size check.
        var want = new EnumMap<Rarity, Integer>(Rarity.class);
        want.put(Rarity.COMMON, 21);
        want.put(Rarity.UNCOMMON, 23);
        want.put(Rarity.RARE_HOLO, 10);
        want.put(Rarity.RARE_HOLO_V, 11);
        want.put(Rarity.RARE_HOLO_VMAX, 3);
        want.put(Rarity.ULTRA_RARE, 5);
        want.put(Rarity.RARE_RAINBOW, 5);
        want.put(Rarity.RARE_SECRET, 2);
        check(count.equals(want), "rarities " + count);
        check(reverse == 54, "54 cards as Reverse Holo: " + reverse);

        // Numbers 74 through 78 inclusive are the five Rainbow cards counted above; 79 and 80 are
        // the two RARE_SECRET cards.
        for (int n = 74; n <= 78; n++) {
            check(set.card(n).rarity() == Rarity.RARE_RAINBOW, "#" + n + " Rainbow");
        }
        check(set.card(79).rarity() == Rarity.RARE_SECRET
                && set.card(80).rarity() == Rarity.RARE_SECRET, "79/80 secret");
        CardData vmax = set.card(74);
        check(vmax.name().equals("Charzodon VMAX"), "#74 Rainbow Charzodon VMAX: " + vmax.name());
        check(set.card(79).name().equals("Charzodon V"), "#79 shiny Charzodon V: "
                + set.card(79).name());

        // The Rainbow Charzodon VMAX is worth more than twenty times card #17.
        var today = LocalDate.of(2026, 9, 1);
        // Prices are read at a fixed day, so the comparison does not depend on the real clock.
        check(vmax.prices().at(today) > 20 * set.card(17).prices().at(today),
                "the Rainbow Charzodon VMAX is the chase card");
        // These two checks pin the price boundary on the release day: a negative value the day
        // before and a positive one on the day itself.
        check(set.card(1).prices().at(LocalDate.of(2020, 9, 24)) < 0, "no price before release");
        check(set.card(1).prices().at(LocalDate.of(2020, 9, 25)) > 0, "a price on release day");

        // Appended behind sm115.
        check(CardSets.index("swshp") == 57 && CardSets.index("swsh35") == 58,
                "swshp and swsh35 appended behind sm115");

        // Reaching this call means every check above held.
        helper.succeed();
    }

    /**
     * A pack holds 10 cards: 5 Common, 3 Uncommon, 1 Reverse Holo and 1 rare
     * slot without plain Rares, whose rarities follow the expected rates.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheEliteFourumRates(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // 20_000 packs keep the tolerance in rate tight, and the annotation's timeoutTicks = 600
        // leaves time for the loop to finish.
        final int packs = 20_000;

        // Pack size is derived from the slot counts rather than assumed, then required to be 10,
        // so the index ranges below match the slots.
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 10, "10 cards a pack: " + size);

        var rareSlot = new EnumMap<Rarity, Integer>(Rarity.class);
        // Seed 35 drives only the per-pack seeds. Each pack gets its own generator, yet the whole
        // run is repeatable.
        var random = RandomSource.create(35);
        for (int n = 0; n < packs; n++) {
            var pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            // Positions follow slot order: indexes 0–4 must be Common, 5–7 Uncommon, 8 Reverse,
            // and 9 is the rare slot. A null variant means the pull carries no special print.
            for (int i = 0; i < size; i++) {
                var p = pack.get(i);
                Rarity r = p.card().rarity();
                if (i < 5) {
                    check(r == Rarity.COMMON && p.variant() == null, "card " + (i + 1) + " Common: " + r);
                } else if (i < 8) {
                    check(r == Rarity.UNCOMMON && p.variant() == null, "card " + (i + 1) + " Uncommon: " + r);
                } else if (i == 8) {
                    check(p.variant() == Variant.REVERSE && p.card().has(Variant.REVERSE),
                            "card 9 Reverse: #" + p.card().number());
                } else {
                    // Modern rule: the rare slot hits only holo — a "Rare" never appears.
                    check(p.variant() == null, "Rare slot not Reverse");
                    // Only the last card of each pack is tallied, so rareSlot holds exactly one
                    // entry per pack and its values sum to packs.
                    rareSlot.merge(r, 1, Integer::sum);
                }
            }
        }
        // merge only creates keys for rarities actually drawn, so containsKey is false unless a
        // plain RARE was ever pulled.
        check(!rareSlot.containsKey(Rarity.RARE), "no Rare without foil: " + rareSlot);

        // Distribution inside the slot against the odds, within statistical fluctuation.
        rate(rareSlot, packs, Rarity.RARE_HOLO, 0.7244);
        rate(rareSlot, packs, Rarity.RARE_HOLO_V, 0.1573);
        rate(rareSlot, packs, Rarity.RARE_HOLO_VMAX, 0.0355);
        rate(rareSlot, packs, Rarity.ULTRA_RARE, 0.0539);
        rate(rareSlot, packs, Rarity.RARE_RAINBOW, 0.0157);
        rate(rareSlot, packs, Rarity.RARE_SECRET, 0.0132);

        helper.succeed();
    }

    /**
     * got is the observed share of packs whose rare slot had rarity r. tolerance is 4.5 binomial
     * standard errors plus an absolute 0.002, which keeps the margin from vanishing for tiny p.
     * For p = 0.0157 and 20000 packs: sqrt(0.0157*0.9843/20000) ≈ 0.000879, times 4.5 ≈ 0.00396,
     * plus 0.002 gives ≈ 0.00596, so an observed rate from about 0.0097 to 0.0217 passes.
     */
    private static void rate(Map<Rarity, Integer> seen, int packs, Rarity r, double p) {
        double got = seen.getOrDefault(r, 0) / (double) packs;
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
        check(Math.abs(got - p) <= tolerance,
                r + ": " + got + " instead of " + p);
    }

    /** Over enough packs, every one of the 80 cards appears — not just the foils. */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void everyCardAppears(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        Set<Integer> seen = new HashSet<>();
        var random = RandomSource.create(74);
        // The loop ends early once all 80 numbers are seen, or after 30_000 packs. seen stores
        // card numbers, so different prints of one card count once.
        for (int n = 0; n < 30_000 && seen.size() < 80; n++) {
            for (CardSet.Pull p : set.openPack(RandomSource.create(random.nextLong()))) {
                seen.add(p.card().number());
            }
        }
        check(seen.size() == 80, "all 80 cards pulled: " + seen.size());

        // Cards taken from a pack keep their print.
        ItemStack pack = BoosterPackItem.stack(set, 7L);
        // pulls draws this pack item's cards with a generator seeded 0, so the contents are
        // repeatable.
        for (CardSet.Pull p : BoosterPackItem.pulls(pack, RandomSource.create(0))) {
            // The expected stored print is the pull's own variant, or UNLIMITED when the pull has
            // none, so a null variant must never reach the card item.
            ItemStack card = CardItem.stack(p.card(), p.variantIn(BoosterPackItem.variantOf(pack)));
            check(CardItem.variantOf(card) == (p.variant() == null ? Variant.UNLIMITED : p.variant()),
                    "card keeps its print");
        }

        helper.succeed();
    }

    /**
     * Master binder: every card of the set once. Grandmaster: 134 sleeves for
     * the set.
     */
    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        // Master mode has one sleeve per card of the set.
        check(BinderLayout.of(BinderMode.MASTER, SET).size() == 80, "Master: 80 sleeves");

        // setSize counts only the set's own sleeves. The layout below must be exactly one larger,
        // and that extra sleeve must be the promo checked further down.
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, SET) == 134,
                "Grandmaster: 134 sleeves of the set, was "
                        + BinderLayout.setSize(BinderMode.GRANDMASTER, SET));

        // The promo SWSH050 gets a sleeve behind the set; a Reverse Rainbow has none.
        var grand = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        check(grand.size() == 135, "and the promo SWSH050 behind them, was " + grand.size());
        // slotOf returns a negative value when no sleeve matches the reference; here the reference
        // carries the REVERSE variant id for Rainbow card #74.
        check(BinderLayout.slotOf(grand, new CardRef(SET, 74, Variant.REVERSE.id())) < 0,
                "no Reverse Rainbow");
        check(BinderLayout.slotOf(grand, new CardRef("swshp", 50)) >= 0, "SWSH050 in the Grandmaster");

        helper.succeed();
    }

    /**
     * The Elite Trainer Box holds ten packs and one promo card, and the set
     * has no case.
     */
    @GameTest(template = TEMPLATE)
    public static void eliteTrainerBoxHoldsTenPacksAndThePromo(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set.products().size() == 1, "one standard product: " + set.products().size());

        // The ETB is fetched by its product id from CardSets rather than through set.products().
        SealedProduct etb = CardSets.product("swsh35_etb");
        check(etb != null && etb.boosterCount() == 10 && etb.cardCount() == 1, "ETB: 10 boosters, 1 card");
        check(etb.from().equals(LocalDate.of(2020, 9, 25)), "ETB from 25.09.2020: " + etb.from());
        // The message reads 4999 as 49.99 $, so prices are held in whole cents.
        check(etb.prices().at(etb.from()) == 4999, "ETB 49.99 $ on its first day: " + etb.prices().at(etb.from()));
        check(etb.prices().at(etb.from().minusDays(1)) < 0, "no ETB before it existed");

        // ... and the set appears inside it as ten Victor's Road boosters.
        ItemStack stack = SealedProductItem.stack(etb, RandomSource.create(5));
        // The sealed stack is built with seed 5 and opened with seed 6, so its contents are
        // repeatable. Stacks that are neither boosters nor cards are ignored.
        int packs = 0;
        var cards = new HashMap<String, Integer>();
        for (ItemStack s : SealedProductItem.contents(stack, RandomSource.create(6))) {
            if (BoosterPackItem.setOf(s) != null) {
                check(BoosterPackItem.setOf(s).id().equals(SET), "Victor's Road boosters");
                packs += s.getCount();
            } else if (CardItem.refOf(s) != null) {
                // Cards are keyed as set plus "#" plus number, so copies of one card add up under
                // one key.
                cards.merge(CardItem.refOf(s).set() + "#" + CardItem.refOf(s).number(),
                        s.getCount(), Integer::sum);
            }
        }
        // Map.of with a single entry requires exactly one kind of card, promo swshp #50, with a
        // count of 1, next to exactly ten boosters in total.
        check(packs == 10 && cards.equals(Map.of("swshp#50", 1)),
                "opens to 10 boosters and SWSH050: " + packs + " " + cards);
        CardData promo = CardSets.card("swshp", 50);
        // The promo's price boundary must fall on the set's release day, the same day the ETB
        // starts.
        check(promo != null && promo.prices().at(LocalDate.of(2020, 9, 24)) < 0
                && promo.prices().at(LocalDate.of(2020, 9, 25)) > 0, "SWSH050 only from the ETB on");

        // Looking up a product id that does not exist is expected to return null rather than
        // throw.
        check(CardSets.product("swsh35_case_unlimited") == null, "no case without a display");

        helper.succeed();
    }
}
