/*
 * Game tests that check the first three arcane sets against fixed expectations, with each test
 * failing through check as soon as one condition is false. setFilesAreComplete checks each set's
 * card counts, numbering, grouping, single print, shop counter and release booster price.
 * packsFollowThePrintSheets opens 20,000 seeded packs per set and compares the rare, Island and
 * land frequencies with the figures written into the test. starterDecksDrawFromTheSheets and
 * displayAndCase open starter decks, displays and cases through SealedProductItem and inspect
 * their contents and prices. bindersAndSlabs checks binder sizes and grades one rare card.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.ConditionRoll;
import com.obnerel.tcgpacks.grading.GradePrices;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.time.LocalDate;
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

/** The first three Arcana sets, verifiable end to end: the card files, the booster
 *  maths on 20,000 packs, the starter decks, and the display and its case. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ArcaneFirstSetsGameTests {

    private ArcaneFirstSetsGameTests() {
    }

    private static final String TEMPLATE = "gametest_platform";

    /**
     * Every per-set loop walks this list in order, so the rows of want and release in
     * setFilesAreComplete line up with it by index.
     */
    private static final List<String> SETS = List.of("arcane_lea", "arcane_leb", "arcane_2ed");
    /**
     * Packs opened per set; the rare and Island expectations in packsFollowThePrintSheets are
     * derived from this value.
     */
    private static final int PACKS = 20_000;

    /**
     * Throwing GameTestAssertException fails the running test with the message, so each message
     * names the set and what was expected.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * The null test comes first and short-circuits, so out.arcane() is never called on a missing
     * set, and an unknown id fails with the message instead.
     */
    private static CardSet set(String id) {
        CardSet out = CardSets.get(id);
        check(out != null && out.arcane(), id + " is an arcane set in the mod");
        return out;
    }

    /**
     * Tallies cards per rarity; a rarity with no cards has no key at all, which is why callers
     * read it with getOrDefault(…, 0).
     */
    private static Map<Rarity, Integer> count(CardSet set) {
        Map<Rarity, Integer> out = new HashMap<>();
        for (CardData c : set.cards()) {
            out.merge(c.rarity(), 1, Integer::sum);
        }
        return out;
    }

    /** Numbered, Arcana-only, one printing, sold by the distributor that handles it,
     *  and priced — for every one of them, including Beta and Unlimited which share
     *  a number. */
    @GameTest(template = TEMPLATE)
    public static void setFilesAreComplete(GameTestHelper helper) {
        // Per set: cards, rares, uncommons, commons, basic lands.
        int[][] want = {
            {295, 116, 95, 74, 10},
            {302, 117, 95, 75, 15},
            {302, 117, 95, 75, 15}
        };
        // Expected release day per set, indexed like SETS and want.
        LocalDate[] release = {
            LocalDate.of(1993, 8, 5), LocalDate.of(1993, 10, 4), LocalDate.of(1993, 12, 1)
        };
        for (int i = 0; i < SETS.size(); i++) {
            CardSet set = set(SETS.get(i));
            Map<Rarity, Integer> n = count(set);
            check(set.cards().size() == want[i][0]
                            && n.getOrDefault(Rarity.RARE, 0) == want[i][1]
                            && n.getOrDefault(Rarity.UNCOMMON, 0) == want[i][2]
                            && n.getOrDefault(Rarity.COMMON, 0) == want[i][3]
                            && n.getOrDefault(Rarity.BASIC_LAND, 0) == want[i][4],
                    set.id() + ": counts " + n);
            // Numbers run from 1 to the expected card count, so a gap anywhere in the numbering
            // shows up as a null card.
            for (int nr = 1; nr <= want[i][0]; nr++) {
                CardData c = set.card(nr);
                // Each card must carry arcane data and neither of the other two kinds, so it
                // belongs to one game only.
                check(c != null && c.arcane() != null && c.duel() == null && c.sport() == null,
                        set.id() + " #" + nr);
                // Only lands can be Basic.
                check(c.rarity() != Rarity.BASIC_LAND || "land".equals(c.arcane().kind()),
                        set.id() + " #" + nr + ": basic lands are lands");
                // The only group is the Island, and it holds basic lands.
                String g = set.groupOf(nr);
                // A null group means the card is in no group; any other group must be "island" and
                // hold a basic land.
                check(g == null || ("island".equals(g) && c.rarity() == Rarity.BASIC_LAND),
                        set.id() + " #" + nr + ": group " + g);
            }
            check(set.release().equals(release[i]), set.id() + ": release " + set.release());
            check(set.variants().size() == 1 && set.print(Variant.UNLIMITED) != null,
                    set.id() + ": one print");
            // Only the arcane distributor sells booster goods.
            check(ShopTrade.sells(TcgShopBlock.Counter.ARCANE, set)
                            && !ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set),
                    set.id() + ": only at the arcane distributor");
            // Prices are in cents, as the message shows: 245 reads as 2.45 $ on the set's release
            // day.
            check(Market.boosterPrice(set.release(), set, Variant.UNLIMITED) == 245L,
                    set.id() + ": 2.45 $ on release, got "
                            + Market.boosterPrice(set.release(), set, Variant.UNLIMITED));
        }
        helper.succeed();
    }

    /** On 20,000 packs: the sheets hold 1/3/11, every rare turns up about once in
     *  121 packs, and Islands share the rare slot. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void packsFollowThePrintSheets(GameTestHelper helper) {
        for (String id : SETS) {
            CardSet set = set(id);
            boolean alpha = "arcane_lea".equals(id);
            // Seeding from the set id, whose String.hashCode is fixed by Java, gives the same
            // 20,000 packs on every run, so a failure can be reproduced.
            RandomSource random = RandomSource.create(id.hashCode());
            Map<Integer, Integer> rares = new HashMap<>();
            int rareSlotIslands = 0;
            int lands = 0;
            for (int i = 0; i < PACKS; i++) {
                List<CardSet.Pull> pack = set.openPack(random);
                check(pack.size() == 15, id + ": 15 cards, got " + pack.size());
                int r = 0; int u = 0; int c = 0;
                for (CardSet.Pull p : pack) {
                    Rarity rar = p.card().rarity();
                    r += rar == Rarity.RARE ? 1 : 0;
                    u += rar == Rarity.UNCOMMON ? 1 : 0;
                    c += rar == Rarity.COMMON ? 1 : 0;
                    lands += rar == Rarity.BASIC_LAND ? 1 : 0;
                }
                // These are upper bounds, not exact counts, because basic lands can take places
                // that would otherwise hold these rarities.
                check(r <= 1 && u <= 3 && c <= 11,
                        id + ": sheets 1/3/11, got " + r + "/" + u + "/" + c);
                // The last card is a rare or an island, and nothing else.
                CardSet.Pull last = pack.get(14);
                if (last.card().rarity() == Rarity.RARE) {
                    rares.merge(last.card().number(), 1, Integer::sum);
                } else {
                    check("island".equals(set.groupOf(last.card().number())),
                            id + ": the rare slot holds a rare or an island");
                    rareSlotIslands++;
                }
            }
            // Every rare of the set is there to be found, evenly.
            int rareCount = count(set).get(Rarity.RARE);
            // PACKS / 121
            double expected = 165.28925619834712;
            // rares is keyed by card number, so its size is the number of distinct rares drawn,
            // and it must equal the set's rare count.
            check(rares.size() == rareCount,
                    id + ": every rare drawn, got " + rares.size() + " of " + rareCount);
            for (Map.Entry<Integer, Integer> e : rares.entrySet()) {
                // With expected = 20000 / 121 ≈ 165.29, each rare must turn up between 99.17
                // (×0.6) and 239.67 (×1.45) times.
                check(e.getValue() > expected * 0.6 && e.getValue() < expected * 1.45,
                        id + " #" + e.getKey() + ": about 1 in " + 121 + " packs, got "
                                + e.getValue() + " of " + PACKS);
            }
            // Islands in the rare slot: five in 121 for Alpha, four for the others.
            double islands = PACKS * (alpha ? 5 : 4) / 121.0;
            // For Alpha: 20000 × 5 / 121 ≈ 826.4 expected, allowed to stray by under 20 %, about
            // 165.3; for the others 20000 × 4 / 121 ≈ 661.2, within about 132.2.
            check(Math.abs(rareSlotIslands - islands) < islands * 0.2,
                    id + ": islands in the rare slot " + rareSlotIslands + ", expected " + islands);
            // Expected basic lands per pack.
            double perPack = lands / (double) PACKS;
            double want = alpha ? 4.958677685950414 : 4.859504132231405;
            // Lands are counted over all fifteen cards of every pack, not just the rare slot, and
            // the average per pack must lie within 0.08 of the fixed figure.
            check(Math.abs(perPack - want) < 0.08,
                    id + ": lands per pack " + perPack + ", expected " + want);
        }
        helper.succeed();
    }

    /** On 200 decks: the deck is its own 60, and it carries roughly twenty basic
     *  lands. */
    @GameTest(template = TEMPLATE)
    public static void starterDecksDrawFromTheSheets(GameTestHelper helper) {
        for (String id : SETS) {
            CardSet set = set(id);
            SealedProduct deck = CardSets.product(id + "_starter");
            check(deck != null && "starter".equals(deck.kind())
                            && deck.set() == set && deck.drawCount() == 60,
                    id + ": a starter deck");
            // Starter price in cents on the product's first day, read as 7.95 $.
            check(Market.productPrice(deck.from(), deck) == 795L,
                    id + ": 7.95 $ on release, got " + Market.productPrice(deck.from(), deck));
            int lands = 0; int decks = 200;
            // The stack and its contents use separate random sources, seed and seed × 31, so 200
            // decks give 200 different draws that stay the same on every run.
            for (long seed = 1; seed <= decks; seed++) {
                List<ItemStack> contents =
                        SealedProductItem.contents(
                                SealedProductItem.stack(deck, RandomSource.create(seed)),
                                RandomSource.create(seed * 31));
                int total = 0; int r = 0; int u = 0;
                for (ItemStack s : contents) {
                    CardRef ref = CardItem.refOf(s);
                    // Only its own cards: an Alpha deck never carries a Beta card.
                    check(ref != null && id.equals(ref.set()), id + ": only its own cards: " + s);
                    // The card is looked up only after the check above has confirmed the reference
                    // belongs to this set.
                    CardData c = set.card(ref.number());
                    total += s.getCount();
                    r += c.rarity() == Rarity.RARE ? s.getCount() : 0;
                    u += c.rarity() == Rarity.UNCOMMON ? s.getCount() : 0;
                    lands += c.rarity() == Rarity.BASIC_LAND ? s.getCount() : 0;
                }
                // Totals use stack counts, so duplicates inside one stack are counted, and every
                // deck must come to exactly 60 cards.
                check(total == 60 && r <= 2 && u <= 13,
                        id + ": 60 cards, at most 2 R / 13 U, got " + total + "/" + r + "/" + u);
            }
            double perDeck = lands / (double) decks;
            // Land counts are pooled over all 200 decks before averaging, so one deck may stray as
            // long as the mean stays between 17 and 23.5.
            check(perDeck > 17.0 && perDeck < 23.5,
                    id + ": about 20 basic lands a deck, got " + perDeck);
            // The display: ten of them, all this deck, sold at the distributor.
            SealedProduct display = CardSets.product(id + "_starter_display");
            check(display != null
                            && display.products().size() == 1
                            && display.products().get(0).count() == 10,
                    id + ": starter display of 10 decks");
            List<ItemStack> inside = SealedProductItem.contents(
                    SealedProductItem.stack(display, RandomSource.create(3)), RandomSource.create(4));
            // productOf is tested for null before .id() is read, so an item that is not a sealed
            // product fails the match instead of throwing.
            check(inside.size() == 10 && inside.stream().allMatch(s ->
                            deck.id().equals(SealedProductItem.productOf(s) == null
                                    ? null : SealedProductItem.productOf(s).id())),
                    id + ": ten sealed starter decks");
            check(ShopTrade.sells(TcgShopBlock.Counter.ARCANE, display.set()),
                    id + ": starter display at the arcane distributor");
        }
        helper.succeed();
    }

    /** The display holds 36 boosters, each its own roll; its case holds six
     *  displays and costs what they do plus 15 %. */
    @GameTest(template = TEMPLATE)
    public static void displayAndCase(GameTestHelper helper) {
        for (String id : SETS) {
            CardSet set = set(id);
            check(set.box() != null && set.box().packs() == 36,
                    id + ": 36 boosters a display");
            // Asks the box for 36 packs with the fixed argument 7; putting them in a HashSet
            // proves all 36 values differ.
            List<Long> packs = set.boxPacks(7);
            check(packs.size() == 36 && new HashSet<>(packs).size() == 36,
                    id + ": 36 different packs");
            SealedProduct c = CardSets.product(id + "_case_unlimited");
            check(c != null && "case".equals(c.kind()) && c.boxCount() == 6,
                    id + ": a case of 6 displays");
            // Prices are read five days after the Unlimited print's first day.
            LocalDate day = set.print(Variant.UNLIMITED).from().plusDays(5);
            long box = Market.boxPrice(day, set, Variant.UNLIMITED);
            // box > 0 is checked so that a zero price cannot pass as 0 == 0; otherwise, with a box
            // price of 10,000, the case must cost Math.round(6 × 10000 × 1.15) = 69,000.
            check(box > 0 && Market.productPrice(day, c)
                            == Math.round(6L * box * 1.15),
                    c.id() + ": 6 displays + " + "15 %");
            // Six displays, no two with the same seed.
            List<ItemStack> got = SealedProductItem.contents(
                    SealedProductItem.stack(c, RandomSource.create(5)), RandomSource.create(6));
            Set<Long> seeds = new HashSet<>();
            for (ItemStack s : got) {
                check(BoosterBoxItem.setOf(s) == set
                                && BoosterPackItem.variantOf(s) == Variant.UNLIMITED,
                        c.id() + ": " + s);
                // A HashSet drops repeats, so six distinct booster seeds mean the six displays
                // roll differently.
                seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
            }
            check(got.size() == 6 && seeds.size() == 6, c.id() + ": six displays with six seeds");
        }
        helper.succeed();
    }

    /** The three sets in their own binders, and a grade on one of them. */
    @GameTest(template = TEMPLATE)
    public static void bindersAndSlabs(GameTestHelper helper) {
        // Binder size is asked per mode and set id, and each size must match the card count set in
        // setFilesAreComplete.
        check(BinderLayout.size(BinderMode.MASTER, "arcane_lea") == 295, "Master Alpha 295");
        check(BinderLayout.size(BinderMode.MASTER, "arcane_leb") == 302
                && BinderLayout.size(BinderMode.GRANDMASTER, "arcane_2ed") == 302,
                "Beta/Unlimited 302");

        // A slab on a card that exists, at a price worth showing.
        CardSet set = set("arcane_2ed");
        // Takes the first rare in card order; orElseThrow fails the test if the set holds none.
        CardData rare = set.cards().stream()
                .filter(c -> c.rarity() == Rarity.RARE).findFirst().orElseThrow();
        LocalDate day = LocalDate.of(2005, 1, 1);
        // A fixed seed, so the same condition and grade come out on every run.
        Condition cond = ConditionRoll.roll(77L, false, true);
        Slab slab = Grader.grade(CardRef.of(rare), cond, day);
        // Grades are accepted only between 2 and 20, the range the pricing check below reaches up
        // to.
        check(slab != null && slab.grade() >= 2 && slab.grade() <= 20, "a grade: " + slab);
        ItemStack graded = GradedCardItem.stack(slab);
        check(graded.getItem() instanceof GradedCardItem
                && graded.get(ModComponents.SLAB.get()) != null, "a slab item");
        // The raw card has a price; a slab of 10 is worth more.
        long raw = Market.cardPrice(day, rare, Variant.UNLIMITED);
        // Passes 20, the top of the accepted grade range, which the message calls a 10, and
        // requires that slab to be priced above the raw card on the same day.
        check(raw > 0 && GradePrices.slab(day, rare, Variant.UNLIMITED, 20, false) > raw,
                "a 10 is worth more than the raw card");
        helper.succeed();
    }
}
