/*
 * Game tests that check the loaded data and behaviour of the card set "swsh11" against fixed
 * expected figures. Each test looks the set up through CardSets, runs its checks through the
 * shared check helper, and calls helper.succeed only after every check passed. The tests cover the
 * card list and its rarity counts, price lookups before and after release, the per-slot rates of
 * simulated packs, full coverage of the card list, the binder sleeve counts and the sealed
 * products. Random draws use fixed seeds, so every run opens the same packs.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.open.HitTier;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Tests of the set swsh11: its card list, rarities, pack rates, binder layout
 * and sealed products.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class LostOriginGameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "swsh11";

    private LostOriginGameTests() {
    }

    /**
     * Fails the running game test by throwing GameTestAssertException with the message;
     * helper.succeed is reached only if no check threw.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    @GameTest(template = TEMPLATE)
    public static void setFileHasTheTrainerGalleryAndRadiants(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // The null check must come first: the following checks call methods on set and would
        // otherwise throw a NullPointerException instead of this message.
        check(set != null, "Forsaken Source loaded");
        check(set.modern(), "modern");
        check(set.release().equals(java.time.LocalDate.of(2022, 9, 9)),
                "released 09.09.2022: " + set.release());
        check(set.cards().size() == 247, "247 cards: " + set.cards().size());
        check(set.box() != null && set.box().packs() == 36, "a booster box of 36");
        check(set.motifs() == 4, "four wrappers: " + set.motifs());

        // Rarities and their occurrence; only the four base rarities come as Reverse.
        java.util.Map<Rarity, Integer> count = new java.util.EnumMap<>(Rarity.class);
        // Counts cards that offer a Reverse variant; these must all be of the four base rarities,
        // whose expected counts 49+50+28+22 add up to exactly 149.
        int reverse = 0;
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            // Every card needs a price series, because later checks call prices().at on single
            // cards.
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            if (c.has(Variant.REVERSE)) {
                reverse++;
                check(java.util.Set.of(Rarity.COMMON, Rarity.UNCOMMON,
                        Rarity.RARE, Rarity.RARE_HOLO).contains(c.rarity()),
                        "#" + c.number() + " " + c.rarity() + " as Reverse");
            }
        }
        // Expected counts per rarity; together they give 247 (149 base cards, 68 other rares and
        // holos, and 11+17+2 = 30 Trainer Gallery cards), so EnumMap equality also proves no
        // rarity is missing or extra.
        java.util.Map<Rarity, Integer> want = new java.util.EnumMap<>(Rarity.class);
        want.put(Rarity.COMMON, 49);
        want.put(Rarity.UNCOMMON, 50);
        want.put(Rarity.RARE, 28);
        want.put(Rarity.RARE_HOLO, 22);
        want.put(Rarity.RARE_HOLO_V, 12);
        want.put(Rarity.RARE_HOLO_VMAX, 1);
        want.put(Rarity.RARE_HOLO_VSTAR, 6);
        want.put(Rarity.RARE_RADIANT, 3);
        want.put(Rarity.ULTRA_RARE, 21);
        want.put(Rarity.RARE_ULTRA_ALT, 4);
        want.put(Rarity.RARE_RAINBOW, 15);
        want.put(Rarity.RARE_SECRET, 6);
        want.put(Rarity.TRAINER_GALLERY, 11);
        want.put(Rarity.TRAINER_GALLERY_ULTRA, 17);
        want.put(Rarity.TRAINER_GALLERY_SECRET, 2);
        check(count.equals(want), "rarities " + count);
        check(reverse == 149, "149 cards as Reverse Holo: " + reverse);

        // The three Radiants, alt art and Trainer Gallery.
        for (int n : new int[]{69, 123, 124}) {
            check(set.card(n).rarity() == Rarity.RARE_RADIANT, "#" + n + " Radiant");
        }
        for (int n : new int[]{177, 180, 184, 186}) {
            check(set.card(n).rarity() == Rarity.RARE_ULTRA_ALT, "#" + n + " alt art");
        }
        // The 30 Trainer Gallery cards take numbers 218 to 247 and are printed with their own TG01
        // to TG30 labels.
        check(set.card(218).printedNumber().equals("TG01")
                && set.card(247).printedNumber().equals("TG30"),
                "Trainer Gallery printed TG01-TG30: "
                        + set.card(218).printedNumber() + " / " + set.card(247).printedNumber());
        check(HitTier.byRarity(Rarity.RARE_RADIANT, Variant.UNLIMITED) == HitTier.BIG,
                "a Radiant is a big hit");

        // The alt art 186 is worth far more than its plain full art 185.
        java.time.LocalDate today = java.time.LocalDate.of(2026, 9, 1);
        // Prices are whole cents as long values, so 50L * x / 10L is five times the full-art price
        // in integer arithmetic; for example 1200 cents gives a threshold of 6000.
        check(set.card(186).prices().at(today)
                        > 50L * set.card(185).prices().at(today) / 10L,
                "the alt-art #186 is worth far more than its plain full art #185");
        // A negative result from at() marks a date before the series starts, here the day before
        // release.
        check(set.card(1).prices().at(java.time.LocalDate.of(2022, 9, 8)) < 0L,
                "no price before release");
        check(set.box().prices().at(java.time.LocalDate.of(2022, 9, 8)) < 0L,
                "no display price before release");
        check(CardSets.index(SET) == 59, "swsh11 appended as set 59: " + CardSets.index(SET));
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsTheTcgplayerRates(GameTestHelper helper) {
        // A pack is ten cards: five Commons, three Uncommons, the Reverse slot
        // and the Rare slot.
        CardSet set = CardSets.get(SET);
        int packs = 20_000;
        // Pack size is the sum of the per-slot counts, so a change to the slot table shows up here
        // before any pack is opened.
        int size = set.slots().stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 10, "10 cards a pack: " + size);

        java.util.Map<Rarity, Integer> reverseSlot = new java.util.EnumMap<>(Rarity.class);
        java.util.Map<Rarity, Integer> rareSlot = new java.util.EnumMap<>(Rarity.class);
        // One seeded source hands each pack its own fresh seed, so the 20,000 packs are the same
        // on every run.
        RandomSource random = RandomSource.create(11L);
        for (int n = 0; n < packs; n++) {
            java.util.List<CardSet.Pull> pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                Rarity r = p.card().rarity();
                // Indices 0-4 must be plain Commons, 5-7 plain Uncommons, 8 is the Reverse slot
                // and 9 the Rare slot; a null variant means no Reverse.
                if (i < 5) {
                    check(r == Rarity.COMMON && p.variant() == null, "card " + (i + 1) + " Common: " + r);
                } else if (i < 8) {
                    check(r == Rarity.UNCOMMON && p.variant() == null, "card " + (i + 1) + " Uncommon: " + r);
                } else if (i == 8) {
                    if (p.variant() == com.obnerel.tcgpacks.card.Variant.REVERSE) {
                        check(p.card().has(com.obnerel.tcgpacks.card.Variant.REVERSE), "Reverse only of reverse cards: #" + p.card().number());
                    } else {
                        // Only non-Reverse pulls of the ninth card are tallied, so reverseSlot
                        // holds the hits that replace the Reverse card.
                        reverseSlot.merge(r, 1, Integer::sum);
                    }
                } else {
                    check(p.variant() == null, "Rare slot not Reverse");
                    rareSlot.merge(r, 1, Integer::sum);
                }
            }
        }

        // A ninth card that is not Reverse is a Trainer Gallery card or a Radiant Rare.
        check(reverseSlot.keySet().stream().allMatch(r
                        -> r == Rarity.TRAINER_GALLERY || r == Rarity.TRAINER_GALLERY_ULTRA
                || r == Rarity.TRAINER_GALLERY_SECRET || r == Rarity.RARE_RADIANT),
                "reverse slot hits " + reverseSlot);
        // The four reverse-slot hit rates add up to 0.1733, leaving about 82.7% of packs with a
        // Reverse card in slot nine.
        rate(reverseSlot, packs, Rarity.TRAINER_GALLERY, 0.0829);
        rate(reverseSlot, packs, Rarity.TRAINER_GALLERY_ULTRA, 0.0317);
        rate(reverseSlot, packs, Rarity.TRAINER_GALLERY_SECRET, 0.0086);
        rate(reverseSlot, packs, Rarity.RARE_RADIANT, 0.0501);
        // The nine Rare-slot rates add up to exactly 1.0000, so every rarity that may appear in
        // that slot is checked.
        rate(rareSlot, packs, Rarity.RARE, 0.5155);
        rate(rareSlot, packs, Rarity.RARE_HOLO, 0.2646);
        rate(rareSlot, packs, Rarity.RARE_HOLO_V, 0.1163);
        rate(rareSlot, packs, Rarity.RARE_HOLO_VMAX, 0.0063);
        rate(rareSlot, packs, Rarity.RARE_HOLO_VSTAR, 0.0379);
        rate(rareSlot, packs, Rarity.ULTRA_RARE, 0.0340);
        rate(rareSlot, packs, Rarity.RARE_ULTRA_ALT, 0.0050);
        rate(rareSlot, packs, Rarity.RARE_RAINBOW, 0.0128);
        rate(rareSlot, packs, Rarity.RARE_SECRET, 0.0076);
        helper.succeed();
    }

    private static void rate(java.util.Map<Rarity, Integer> seen, int packs, Rarity r, double p) {
        // Observed rate is the tally divided by all packs opened, with a rarity never seen
        // counting as zero.
        double got = seen.getOrDefault(r, 0) / (double) packs;
        // Tolerance is 4.5 standard errors of a binomial proportion plus 0.002; for p = 0.5155
        // over 20,000 packs it is about 0.0159 + 0.002 = 0.0179, for p = 0.0050 about 0.0022 +
        // 0.002 = 0.0042.
        double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
        check(Math.abs(got - p) <= tolerance, r + ": " + got + " instead of " + p);
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void everyCardAppears(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        RandomSource random = RandomSource.create(186L);
        // Opens packs until all 247 cards were seen, at most 60,000.
        for (int n = 0; n < 60_000 && seen.size() < 247; n++) {
            for (CardSet.Pull p : set.openPack(RandomSource.create(random.nextLong()))) {
                // Card numbers are collected regardless of variant, so a Reverse pull also marks
                // its card as seen.
                seen.add(p.card().number());
            }
        }
        check(seen.size() == 247, "all 247 cards pulled: " + seen.size());
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        // Master mode has one sleeve per card number.
        check(BinderLayout.of(BinderMode.MASTER, SET).size() == 247,
                "Master: 247 sleeves");

        // Radiants and Trainer Gallery cards get no Reverse sleeve.
        int grand = BinderLayout.setSize(BinderMode.GRANDMASTER, SET);
        // Grandmaster adds a Reverse sleeve for each of the 149 Reverse-eligible cards: 247 + 149
        // = 396.
        check(grand == 396, "Grandmaster: 396 sleeves, was " + grand);
        java.util.List<BinderLayout.Place> places = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        // slotOf returns a negative slot when no sleeve matches the reference; #69 is a Radiant
        // and #230 lies in the Trainer Gallery range.
        check(BinderLayout.slotOf(places,
                new com.obnerel.tcgpacks.card.CardRef(SET, 69, Variant.REVERSE.id())) < 0,
                "no Reverse Radiant");
        check(BinderLayout.slotOf(places,
                new com.obnerel.tcgpacks.card.CardRef(SET, 230, Variant.REVERSE.id())) < 0,
                "no Reverse Trainer Gallery");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void standardProducts(GameTestHelper helper) {
        java.time.LocalDate release = java.time.LocalDate.of(2022, 9, 9);

        // The ETB carries eight boosters and no promo card.
        SealedProduct etb = CardSets.product(SET + "_etb");
        // The null check comes first so && short-circuits before boosterCount is called on a
        // missing product.
        check(etb != null && etb.boosterCount() == 8 && etb.cardCount() == 0,
                "ETB: 8 boosters, no promo");
        // Prices are in cents, so 3999 is 39.99 $, and the product must be available from the
        // release day on.
        check(etb.from().equals(release) && etb.prices().at(release) == 3999L,
                "ETB 39.99 $ from 09.09.2022");

        // The Booster Bundle costs 23.94 $ at release.
        SealedProduct bundle = CardSets.product(SET + "_booster_bundle");
        check(bundle != null && bundle.boosterCount() == 6, "Booster Bundle: 6 boosters");
        check(bundle.prices().at(release) == 2394L,
                "Booster Bundle 23.94 $: " + bundle.prices().at(release));
        // Later prices stay below 50 $.
        check(bundle.prices().at(java.time.LocalDate.of(2022, 11, 1)) < 5000L,
                "the bundle does not start at four times its shelf price: "
                        + bundle.prices().at(java.time.LocalDate.of(2022, 11, 1)));

        SealedProduct caseProduct = CardSets.product(SET + "_case_unlimited");
        check(caseProduct != null, "a case of displays");

        // Opening an ETB gives eight boosters of the set.
        ItemStack stack = com.obnerel.tcgpacks.item.SealedProductItem.stack(
                etb, RandomSource.create(5L));
        int packs = 0;
        for (ItemStack s : com.obnerel.tcgpacks.item.SealedProductItem.contents(
                stack, RandomSource.create(6L))) {
            // Contents may hold stacks that are not boosters; setOf returning null skips them.
            if (com.obnerel.tcgpacks.item.BoosterPackItem.setOf(s) != null) {
                check(com.obnerel.tcgpacks.item.BoosterPackItem.setOf(s).id().equals(SET),
                        "Forsaken Source boosters");
                // Counts add the stack size, since one stack can hold several boosters.
                packs += s.getCount();
            }
        }
        check(packs == 8, "ETB opens to 8 boosters: " + packs);
        helper.succeed();
    }
}
