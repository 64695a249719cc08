/*
 * Runs NeoForge game tests over the jp_base1 set loaded through CardSets. One test checks the set
 * file's fields, rarity counts and prints, and one opens seeded boosters and a box to compare holo
 * counts with the odds. A third asks Market and ShopTrade for prices on dates around each print's
 * sales window, and a fourth opens the starter and gift products through SealedProductItem. Each
 * test looks up what it needs itself, fails through check, and calls helper.succeed only after
 * every check passes; the tests share no mutable state, so they can run in any order.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.CoinItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.time.LocalDate;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Japanese Base Set expansion pack ({@code jp_base1}): the set file,
 * booster odds, the No Rarity and Unlimited prints at the wholesaler, and the starter
 * deck and gift pack.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ExpansionPackGameTests {
    /**
     * Structure template every test runs on; the tests only call static lookups and use the helper
     * just to report success.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "jp_base1";
    /**
     * Boosters opened in packsMatchTheOdds; at 20 000 the expected holo count is 10 000, with an
     * allowed spread of 5 × √10 000 = 500.
     */
    private static final int PACKS = 20_000;

    /**
     * Private so the class stays a holder of static test methods, found through the annotations.
     */
    private ExpansionPackGameTests() {}

    /**
     * Throwing GameTestAssertException fails the running test with the message, so the first
     * failed check ends the test and later checks never run.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Fails the test when CardSets has no such set, so callers can use the result without a null
     * check.
     */
    private static CardSet set() {
        CardSet set = CardSets.get(SET);
        check(set != null, SET + " loaded");
        return set;
    }

    @GameTest(template = TEMPLATE)
    public static void setFileIsComplete(GameTestHelper helper) {
        CardSet set = set();
        check("ja".equals(set.lang()) && set.plainPrint() && !set.modern(),
                "a Japanese set");
        check(set.release().equals(LocalDate.of(1996, 10, 20)), "released 20.10.1996");
        // The total is checked before the per-rarity tally, so a missing or extra card is reported
        // with the plain count first.
        check(set.cards().size() == 102, "102 cards, not " + set.cards().size());

        Map<Rarity, Integer> counts = new EnumMap<>(Rarity.class);
        for (CardData c : set.cards()) {
            check(c.name().endsWith(" (JP)"), "#" + c.number() + " marked (JP): " + c.name());
            // A non-positive price at the release day fails; the Generations tests read a negative
            // result from at as no price yet.
            check(c.prices().at(set.release()) > 0, "#" + c.number() + " priced from the release day");
            // Every card but the basic energies carries the No Rarity print.
            boolean energy = c.rarity() == Rarity.ENERGY;
            // Comparing the two booleans with != covers both directions: a non-energy without the
            // print and an energy with it both fail.
            check(c.has(Variant.NO_RARITY) != energy,
                    "#" + c.number() + ": No Rarity print unless a basic energy");
            if (!energy)
                check(c.prices(Variant.NO_RARITY).at(set.release()) > 0,
                        "#" + c.number() + " No Rarity priced from the start");
            // merge with Integer::sum starts a rarity at 1 and adds 1 per further card, so counts
            // holds only rarities that occur.
            counts.merge(c.rarity(), 1, Integer::sum);
        }
        // Map equality compares entries, not map types, so an unexpected extra rarity key also
        // fails; 32+32+16+16+6 = 102 matches the size check.
        check(counts.equals(Map.of(
                        Rarity.COMMON, 32, Rarity.UNCOMMON, 32,
                        Rarity.RARE, 16, Rarity.RARE_HOLO, 16, Rarity.ENERGY, 6)),
                "32/32/16/16/6 by rarity: " + counts);

        check(set.variants().equals(List.of(Variant.NO_RARITY, Variant.UNLIMITED)),
                "prints: " + set.variants());
        // The && order stops before packs() when box() is null.
        check(set.box() != null && set.box().packs() == 60 && set.box().holos() == 30,
                "60-pack box, 30 with a holo");
        check(BinderLayout.size(BinderMode.MASTER, SET) == 102, "binder: 102 sleeves");
        check(Variant.byId("no_rarity") == Variant.NO_RARITY
                        && Variant.NO_RARITY.modelIndex() == 7
                        && !Variant.NO_RARITY.cardOnly(),
                "no_rarity: fixed id, index 7, own boosters");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void packsMatchTheOdds(GameTestHelper helper) {
        CardSet set = set();
        // A fixed seed gives the same 20 000 packs on every run, so the tolerance check cannot
        // pass on one run and fail on the next.
        RandomSource random = RandomSource.create(7L);
        int holos = 0;
        for (int i = 0; i < PACKS; i++) {
            List<CardData> pack = set.openBooster(random);
            check(pack.size() == 10, "10 cards, not " + pack.size());

            Map<Rarity, Integer> n = new EnumMap<>(Rarity.class);
            // The required 6 + 3 + 1 adds up to the 10 cards, so no other rarity can sit in a
            // passing pack.
            for (CardData c : pack) n.merge(c.rarity(), 1, Integer::sum);
            // Energy never lands in a booster.
            check(n.getOrDefault(Rarity.COMMON, 0) == 6
                            && n.getOrDefault(Rarity.UNCOMMON, 0) == 3
                            && n.getOrDefault(Rarity.RARE, 0) + n.getOrDefault(Rarity.RARE_HOLO, 0) == 1
                            && !n.containsKey(Rarity.ENERGY),
                    "pack " + i + ": " + n);
            // Only RARE_HOLO counts, since the single rare slot holds either a RARE or a
            // RARE_HOLO.
            holos += n.getOrDefault(Rarity.RARE_HOLO, 0);
        }
        // A holo in about every second pack.
        double want = PACKS * 0.5;
        // The bound uses √want as the spread: with want = 10 000, holos must lie strictly between
        // 9 500 and 10 500.
        check(Math.abs(holos - want) < 5 * Math.sqrt(want),
                "holo in about every second pack: " + holos + " of " + PACKS);

        // A 60-pack box holds exactly 30 holo packs.
        int holoPacks = 0;
        // Each seed that boxPacks returns for box seed 11 is tested with holoPack; the total must
        // be exactly 30, not merely near it.
        for (long seed : set.boxPacks(11L)) holoPacks += set.holoPack(seed) ? 1 : 0;
        check(holoPacks == 30, "a box has 30 holo packs, not " + holoPacks);

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void printsAndWholesaler(GameTestHelper helper) {
        CardSet set = set();
        LocalDate day = LocalDate.of(1996, 10, 20);

        // Market prices are ints read as cents by the messages, so 267 is 2.67 $ and 16 012 is
        // 160.12 $.
        check(Market.boosterPrice(day, set, Variant.NO_RARITY) == 267,
                "No Rarity pack 2.67 $: " + Market.boosterPrice(day, set, Variant.NO_RARITY));
        check(Market.boxPrice(day, set, Variant.NO_RARITY) == 16_012,
                "No Rarity box 160.12 $: " + Market.boxPrice(day, set, Variant.NO_RARITY));

        // Only the critter wholesaler sells the set.
        check(ShopTrade.sells(false, set) && !ShopTrade.sells(true, set), "critter wholesaler only");
        // A negative ShopTrade price means not for sale; here it is the day before release, with
        // the same false flag that sells passes for the wholesaler that carries the set.
        check(ShopTrade.boosterPrice(LocalDate.of(1996, 10, 19), set, Variant.NO_RARITY, false) < 0,
                "not before release");
        check(ShopTrade.boosterPrice(day, set, Variant.NO_RARITY, false) > 0,
                "No Rarity sold from the release day");
        // No print with symbol in October 1996.
        check(ShopTrade.boosterPrice(day, set, Variant.UNLIMITED, false) < 0,
                "no print with symbol in October 1996");

        // No Rarity is gone by February 1997.
        check(ShopTrade.boosterPrice(LocalDate.of(1997, 2, 1), set, Variant.NO_RARITY, false) < 0,
                "No Rarity gone in 1997");

        // The print with symbol sells in 1999 and through the end of 2000.
        check(ShopTrade.boosterPrice(LocalDate.of(1999, 3, 1), set, Variant.UNLIMITED, false) > 0,
                "sold in 1999");
        // Box prices follow the same window as boosters: 1 December 2000 is inside it, 1 February
        // 2001 outside.
        check(ShopTrade.boxPrice(LocalDate.of(2000, 12, 1), set, Variant.UNLIMITED, false) > 0,
                "still sold in late 2000");
        check(ShopTrade.boxPrice(LocalDate.of(2001, 2, 1), set, Variant.UNLIMITED, false) < 0,
                "not after 2000");

        // Today's market: #21 is worth more as No Rarity than as Unlimited.
        LocalDate now = LocalDate.of(2026, 9, 1);
        // card(21) looks the card up by its number in the set.
        CardData charizard = set.card(21);
        check(Market.cardPrice(now, charizard, Variant.NO_RARITY)
                        > Market.cardPrice(now, charizard, Variant.UNLIMITED),
                "No Rarity #21 worth more today");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void starterAndGiftPack(GameTestHelper helper) {
        // Products are found by the set id plus a suffix.
        SealedProduct starter = CardSets.product(SET + "_starter");
        SealedProduct gift = CardSets.product(SET + "_gift_pack");
        check(starter != null && gift != null, "both products loaded");

        // 30 random non-energies plus five of each of the six energies, and a coin.
        check(starter.drawCount() == 30 && starter.cardCount() == 30
                        && starter.coins() == 1 && starter.sealedContents(),
                "starter: 30 random + 30 energies + coin");
        // The two dates bracket the end of the starter's store window.
        check(starter.inStores(LocalDate.of(1999, 6, 1))
                        && !starter.inStores(LocalDate.of(2001, 2, 1)),
                "starter in 1999");
        // The price is in cents, so 1156 reads as 11.56 $.
        check(Market.productPrice(LocalDate.of(1996, 10, 20), starter) == 1156,
                "starter 1 300 Yen = 11.56 $");

        // Twenty seeds each build a starter stack and open it with a different random, seed + 100.
        for (long seed = 1; seed <= 20; seed++) {
            ItemStack stack = SealedProductItem.stack(starter, RandomSource.create(seed));
            List<ItemStack> got = SealedProductItem.contents(stack, RandomSource.create(seed + 100));
            Map<Rarity, Integer> n = new EnumMap<>(Rarity.class);
            Map<Integer, Integer> energy = new HashMap<>();
            int coins = 0;
            for (ItemStack s : got) {
                // refOf gives null for a stack that is no card; such a stack is counted only when
                // it is a coin.
                CardRef ref = CardItem.refOf(s);
                if (ref != null) {
                    CardData c = CardSets.card(ref.set(), ref.number());
                    check(SET.equals(ref.set()), "only cards of the set");
                    // Stack sizes are added, so one stack of five energies counts five.
                    n.merge(c.rarity(), s.getCount(), Integer::sum);
                    // Energies are keyed by card number, so the check below needs six distinct
                    // numbers with five each.
                    if (c.rarity() == Rarity.ENERGY) energy.merge(c.number(), s.getCount(), Integer::sum);
                } else if (s.getItem() instanceof CoinItem) {
                    coins += s.getCount();
                }
            }
            // 20 Common, 8 Uncommon, one Rare, one Rare Holo, and five of each
            // of the six energies.
            check(n.equals(Map.of(Rarity.COMMON, 20, Rarity.UNCOMMON, 8,
                            Rarity.RARE, 1, Rarity.RARE_HOLO, 1, Rarity.ENERGY, 30)),
                    "starter " + seed + ": " + n);
            check(energy.size() == 6 && energy.values().stream().allMatch(v -> v == 5),
                    "5 of each energy: " + energy);
            check(coins == 1, "one coin");

            // The starter is a seeded stack: opening it twice gives the same cards.
            List<ItemStack> again = SealedProductItem.contents(stack, RandomSource.create(seed + 999));
            check(again.size() == got.size(), "same stack, same contents");
            // Entries are compared pairwise by index, so the contents must also come out in the
            // same order.
            for (int i = 0; i < got.size(); i++)
                check(ItemStack.isSameItemSameComponents(got.get(i), again.get(i))
                                && got.get(i).getCount() == again.get(i).getCount(),
                        "same stack, same cards");
        }

        // The gift pack: two sealed starters and the guidebook promos.
        List<ItemStack> inner = SealedProductItem.contents(
                SealedProductItem.stack(gift, RandomSource.create(3L)), RandomSource.create(4L));
        // The && order takes subList only once the size is 4; the first two entries must be
        // starter products.
        check(inner.size() == 4
                        && inner.subList(0, 2).stream().allMatch(s1 -> SealedProductItem.productOf(s1) == starter),
                "gift pack: two sealed starter packs and two cards");
        // Each starter gets its own seed.
        check(!ItemStack.isSameItemSameComponents(inner.get(0), inner.get(1)),
                "each starter its own seed");
        // Entries 2 and 3 are read as cards; the jp_promo set is checked on entry 2, and the
        // numbers 10 and 11 on both.
        check("jp_promo".equals(CardItem.refOf(inner.get(2)).set())
                        && CardItem.refOf(inner.get(2)).number() == 10
                        && CardItem.refOf(inner.get(3)).number() == 11,
                "gift pack: the guidebook promos #10/#11");
        // The price is in cents at the release date: 3422 reads as 34.22 $.
        check(Market.productPrice(LocalDate.of(1996, 12, 12), gift) == 3422,
                "gift pack 3 900 Yen = 34.22 $");

        // Japanese sets have no case.
        check(CardSets.product(SET + "_case_unlimited") == null, "no case for a Japanese set");
        helper.succeed();
    }
}
