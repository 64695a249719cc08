/*
 * Game tests for one card set, read through CardSets and the item helpers. Each test is a static
 * method that starts from the same set id, runs a series of checks and calls helper.succeed only
 * if none of them threw. The first test checks the set file: card list, rarity counts, Reverse
 * Holo eligibility and prices. Two tests open tens of thousands of seeded packs to compare what
 * each card position yields with its slot's configured weights, and to check reveal order and
 * prints. The last two tests check binder sleeve counts and what each sealed product holds, its
 * prices and its place in the product order.
 */
package com.obnerel.tcgpacks.card;

import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.open.PackOpening;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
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
 * Solerian Fortunes: the set file, the pull rates, the binder layout and the sealed products.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class PaldeanFatesGameTests {

    /**
     * With template prefixing turned off, every test in the class loads this structure by its
     * plain name.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * The set id used for every lookup, and the id that booster entries and opened boosters must
     * match.
     */
    private static final String SET = "sv4pt5";

    private PaldeanFatesGameTests() {
    }

    /**
     * Throwing makes the framework fail the test with the message, so the first failed check ends
     * the test and later checks never run.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * The set file: card count, rarities, Reverse Holo prints, the Shiny Rares #92-#211 and prices.
     */
    @GameTest(template = TEMPLATE)
    public static void setFileHasTheShinyVault(GameTestHelper helper) {
        // CardSets.get can return null, so the null check comes before any call on the set; if it
        // fails, check throws before the next line dereferences it.
        CardSet set = CardSets.get(SET);
        check(set != null, "Solerian Fortunes loaded");
        check(set.modern(), "modern");
        check(set.name().equals("Solerian Fortunes"), "name " + set.name());
        check(set.release().equals(LocalDate.of(2024, 1, 26)), "released 26.01.2024: " + set.release());
        check(set.cards().size() == 245, "245 cards: " + set.cards().size());
        // Boosters of the set come only in the regular print, while single cards can also be
        // Reverse Holo; the next check covers the card prints.
        check(set.variants().equals(List.of(Variant.UNLIMITED)),
                "only the regular print has boosters: " + set.variants());
        check(set.cardVariants().equals(List.of(Variant.UNLIMITED, Variant.REVERSE)),
                "card prints " + set.cardVariants());
        check(set.box() == null, "no booster box");
        check(set.weight() == null, "modern packs cannot be weighed");
        check(set.motifs() == 4, "four wrappers (Zappiku, Ghostsaber, Hammerella, Bigwhisker): "
                + set.motifs());

        // Cards are tallied per rarity and compared with the expected map as a whole, so a rarity
        // with no cards must stay absent rather than map to zero, and any unexpected rarity fails
        // the equality.
        Map<Rarity, Integer> count = new EnumMap<>(Rarity.class);
        int reverse = 0;
        for (CardData c : set.cards()) {
            count.merge(c.rarity(), 1, Integer::sum);
            if (c.has(Variant.REVERSE)) {
                reverse++;
                // Only cards up to Rare rank and numbered 91 or lower may have a Reverse Holo
                // print, and each such print must carry its own price.
                check(c.rarity().rank() <= Rarity.RARE.rank(),
                        "#" + c.number() + " " + c.rarity() + " as Reverse Holo");
                check(c.number() <= 91, "#" + c.number() + ": no secret rare as Reverse Holo");
                check(!c.prices(Variant.REVERSE).isEmpty(), "#" + c.number() + " Reverse has a price");
            }
            check(!c.prices().isEmpty(), "#" + c.number() + " has a price");
            // Every card numbered above 91 must be foil, whatever its rarity.
            if (c.number() > 91) {
                check(c.holo(), "#" + c.number() + " secret rare is foil");
            }
        }
        // The expected counts add up to the 245 cards: 40+25+16+10+120+12+3+5+8+6 = 245.
        Map<Rarity, Integer> want = new EnumMap<>(Rarity.class);
        want.put(Rarity.COMMON, 40);
        want.put(Rarity.UNCOMMON, 25);
        want.put(Rarity.RARE_HOLO, 16);
        want.put(Rarity.DOUBLE_RARE, 10);
        want.put(Rarity.SHINY_RARE, 120);
        want.put(Rarity.SHINY_ULTRA_RARE, 12);
        want.put(Rarity.ILLUSTRATION_RARE, 3);
        want.put(Rarity.ULTRA_RARE, 5);
        want.put(Rarity.SPECIAL_ILLUSTRATION_RARE, 8);
        want.put(Rarity.HYPER_RARE, 6);
        check(count.equals(want), "rarities " + count);
        // 81 Reverse prints, which is why the Grandmaster binder below holds 245 + 81 = 326
        // sleeves of the set.
        check(reverse == 81, "81 cards as Reverse Holo: " + reverse);

        // Numbers 92 to 211 are exactly 120 cards, the same as the expected Shiny Rare count, so
        // no Shiny Rare can sit outside this range.
        for (int n = 92; n <= 211; n++) {
            check(set.card(n).rarity() == Rarity.SHINY_RARE, "#" + n + " is a Shiny Rare");
        }
        check(set.card(131).name().equals("Zappiku"), "Shiny Zappiku #131");
        CardData charizard = set.card(234);
        check(charizard.name().equals("Charzodon ex")
                && charizard.rarity() == Rarity.SPECIAL_ILLUSTRATION_RARE, "#234 Charzodon ex SIR");
        check(set.card(54).rarity() == Rarity.DOUBLE_RARE && !set.card(54).has(Variant.REVERSE),
                "Charzodon ex #54: no Reverse");
        // A negative price means no price on that day; the series must start on the release day
        // and not the day before.
        check(set.card(1).prices().at(LocalDate.of(2024, 1, 25)) < 0, "no price before release");
        check(set.card(1).prices().at(LocalDate.of(2024, 1, 26)) > 0, "a price on release day");
        // Pins the ordinals of the last three rarities, so reordering the enum or inserting a
        // rarity before them fails this test.
        check(Rarity.HYPER_RARE.ordinal() == 9 && Rarity.SHINY_RARE.ordinal() == 10
                        && Rarity.SHINY_ULTRA_RARE.ordinal() == 11,
                "rarities only appended");
        check(Rarity.SHINY_RARE.foil() && Rarity.SHINY_ULTRA_RARE.foil(), "shinies are foil");
        // The set must sit at position 8 of the CardSets index.
        check(CardSets.index("sv4pt5") == 8, "sv4pt5 behind svp in CardSets.IDS");
        helper.succeed();
    }

    /**
     * 20000 packs, every card position checked against its slot's rates: shinies only at
     * card 8, illustration rares only at card 9, Double and Ultra Rares only at card 10.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void packFollowsThePullRates(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // 20000 packs keep the standard error small enough for the per-card tolerance below.
        int packs = 20_000;
        List<CardSet.Slot> slots = set.slots();
        // Pack size is the sum of the slot counts; positions are laid out slot by slot in list
        // order, which the expectation loop further down relies on.
        int size = slots.stream().mapToInt(CardSet.Slot::count).sum();
        check(size == 10, "10 cards a pack: " + size);

        // What falls in which position, card by card.
        List<Map<String, Integer>> seen = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            seen.add(new HashMap<>());
        }
        Map<Rarity, Integer> perPack = new EnumMap<>(Rarity.class);

        // The fixed master seed makes the run repeatable, and each pack gets its own generator
        // seeded from the master.
        RandomSource random = RandomSource.create(245);
        for (int n = 0; n < packs; n++) {
            List<CardSet.Pull> pack = set.openPack(RandomSource.create(random.nextLong()));
            check(pack.size() == size, "pack of " + pack.size());
            // Collects the distinct rarities in one pack, so perPack counts packs holding a rarity
            // at least once, not how many cards of it were pulled.
            EnumSet<Rarity> in = EnumSet.noneOf(Rarity.class);
            for (int i = 0; i < size; i++) {
                CardSet.Pull p = pack.get(i);
                if (p.variant() == Variant.REVERSE) {
                    check(p.card().has(Variant.REVERSE),
                            "#" + p.card().number() + " has no Reverse Holo");
                }
                Rarity r = p.card().rarity();
                if (r == Rarity.SHINY_RARE || r == Rarity.SHINY_ULTRA_RARE) {
                    // Positions are zero-based, so index 7 is card 8; shinies may appear nowhere
                    // else.
                    check(i == 7, "shiny at card " + (i + 1) + ", not in the first Reverse slot");
                }
                if (r == Rarity.ILLUSTRATION_RARE || r == Rarity.SPECIAL_ILLUSTRATION_RARE
                        || r == Rarity.HYPER_RARE) {
                    check(i == 8, r + " at card " + (i + 1) + ", not in the second Reverse slot");
                }
                if (r == Rarity.DOUBLE_RARE || r == Rarity.ULTRA_RARE) {
                    check(i == 9, r + " at card " + (i + 1) + ", not in the Rare slot");
                }
                in.add(r);
                // Counts each rarity and print combination per position, keyed the same way as the
                // expectations built below.
                seen.get(i).merge(key(r, p.variant()), 1, Integer::sum);
            }
            for (Rarity r : in) {
                perPack.merge(r, 1, Integer::sum);
            }
        }

        // Walks positions in the same order as slots, one position per counted card, so pos
        // indexes seen the way the pack was filled.
        int pos = 0;
        for (CardSet.Slot slot : slots) {
            for (int c = 0; c < slot.count(); c++, pos++) {
                Map<String, Double> want = new HashMap<>();
                if (slot.weighted()) {
                    // A weighted slot expects each option with probability weight/total, and
                    // options with the same rarity and print add up; weights 3 and 1 give 0.75 and
                    // 0.25.
                    double total = slot.pool().stream().mapToDouble(CardSet.Option::weight).sum();
                    for (CardSet.Option o : slot.pool()) {
                        want.merge(key(o.rarity(), o.variant()), o.weight() / total, Double::sum);
                    }
                } else {
                    // An unweighted slot always yields its one rarity with a null variant, so the
                    // key has no print suffix; a pull there with a print would show up as
                    // unexpected below.
                    want.put(key(slot.rarity(), null), 1.0);
                }
                // Every card's own rates, within four and a half standard deviations plus 0.002.
                for (Map.Entry<String, Double> w : want.entrySet()) {
                    double p = w.getValue();
                    double got = (double) seen.get(pos).getOrDefault(w.getKey(), 0) / packs;
                    // Tolerance is 4.5 standard errors plus 0.002: for p = 0.25 that is 4.5 *
                    // sqrt(0.25 * 0.75 / 20000) ≈ 0.0138, plus 0.002 ≈ 0.0158; for p = 1 it is
                    // just 0.002.
                    double tolerance = 4.5 * Math.sqrt(p * (1 - p) / packs) + 0.002;
                    check(Math.abs(got - p) <= tolerance, "card " + (pos + 1) + " " + w.getKey()
                            + ": " + got + " instead of " + p);
                }
                // The reverse direction: any combination seen at a position that the slot cannot
                // produce fails, even if it turned up only once.
                for (String k : seen.get(pos).keySet()) {
                    check(want.containsKey(k), "card " + (pos + 1) + ": unexpected " + k);
                }
            }
        }

        // TCGplayer's measured per-pack rates with their 95% intervals: Shiny Rare 25.44% +/-2.01,
        // Shiny Ultra Rare 7.72% +/-1.23, Double Rare 15.89% +/-1.69, Ultra Rare 6.61% +/-1.15,
        // Illustration Rare 7.22% +/-1.20, Special Illustration Rare 1.72% +/-0.60, Hyper
        // Rare 1.61% +/-0.58.
        rate(perPack, packs, Rarity.SHINY_RARE, 0.2544, 0.0201);
        // Each call compares the share of packs holding the rarity with the measured rate and
        // interval given above.
        rate(perPack, packs, Rarity.SHINY_ULTRA_RARE, 0.0772, 0.0123);
        rate(perPack, packs, Rarity.DOUBLE_RARE, 0.1589, 0.0169);
        rate(perPack, packs, Rarity.ULTRA_RARE, 0.0661, 0.0115);
        rate(perPack, packs, Rarity.ILLUSTRATION_RARE, 0.0722, 0.0120);
        rate(perPack, packs, Rarity.SPECIAL_ILLUSTRATION_RARE, 0.0172, 0.0060);
        rate(perPack, packs, Rarity.HYPER_RARE, 0.0161, 0.0058);
        helper.succeed();
    }

    /** The share of packs holding the rarity, within 1.5 times TCGplayer's interval of the measured rate. */
    private static void rate(Map<Rarity, Integer> perPack, int packs, Rarity r,
                             double measured, double ci95) {
        // Accepts anything within 1.5 intervals of the measured rate; for Shiny Rare, 0.2544 ± 1.5
        // * 0.0201 allows 0.22425 to 0.28455.
        double got = (double) perPack.getOrDefault(r, 0) / packs;
        check(Math.abs(got - measured) <= 1.5 * ci95,
                r + " in " + got + " of the packs, TCGplayer " + measured + " +- " + ci95);
    }

    /**
     * The key is the rarity key alone for a null variant, otherwise the rarity key, a slash and
     * the variant id.
     */
    private static String key(Rarity rarity, Variant variant) {
        return rarity.key() + (variant == null ? "" : "/" + variant.id());
    }

    /**
     * All 120 Shiny Rares and 12 Shiny Ultra Rares turn up, and the reveal shows the best
     * card last.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void shiniesAppear(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        Set<Integer> shinies = new HashSet<>();
        Set<Integer> shinyEx = new HashSet<>();
        // 60000 seeded packs give every one of the 132 shiny cards a chance to appear; the fixed
        // seed keeps the result repeatable.
        RandomSource random = RandomSource.create(92);
        for (int n = 0; n < 60_000; n++) {
            for (CardSet.Pull p : set.openPack(RandomSource.create(random.nextLong()))) {
                if (p.card().rarity() == Rarity.SHINY_RARE) {
                    shinies.add(p.card().number());
                    // A null variant means the card takes the pack's own print, so shinies never
                    // come as Reverse Holo.
                    check(p.variant() == null, "a Shiny Rare in the pack's own print");
                } else if (p.card().rarity() == Rarity.SHINY_ULTRA_RARE) {
                    shinyEx.add(p.card().number());
                    check(p.variant() == null, "a Shiny Ultra Rare in the pack's own print");
                }
            }
        }
        check(shinies.size() == 120, "all 120 Shiny Rares pulled: " + shinies.size());
        check(shinyEx.size() == 12, "all 12 Shiny Ultra Rares pulled: " + shinyEx.size());

        // The reveal order puts the best card last, nothing below a Shiny Ultra Rare comes
        // after one, and every card keeps its print.
        boolean found = false;
        // Tries seeds until a pack with a Shiny Ultra Rare is found, up to 5000; every pack opened
        // on the way also gets the order and print checks.
        for (long seed = 0; seed < 5000 && !found; seed++) {
            ItemStack pack = BoosterPackItem.stack(set, seed);
            // Pulls are read back from the pack item itself, so the order checks cover what a
            // player would open, not a fresh openPack call.
            List<CardSet.Pull> pulls = BoosterPackItem.pulls(pack, RandomSource.create(0));
            List<CardSet.Pull> order = PackOpening.revealPulls(pulls);
            // The reveal order must end on the highest-ranked pull, so no pull may outrank the
            // last one.
            int last = PackOpening.rank(order.get(order.size() - 1));
            check(order.stream().allMatch(p -> PackOpening.rank(p) <= last),
                    "seed " + seed + ": best card last");
            for (int i = 0; i < order.size(); i++) {
                if (order.get(i).card().rarity() == Rarity.SHINY_ULTRA_RARE) {
                    found = true;
                    for (int j = i + 1; j < order.size(); j++) {
                        // Once a Shiny Ultra Rare is revealed, every later card must be at least
                        // its rank.
                        check(order.get(j).card().rarity().rank()
                                        >= Rarity.SHINY_ULTRA_RARE.rank(),
                                "seed " + seed + ": " + order.get(j).card().rarity()
                                        + " revealed after the Shiny Ultra Rare");
                    }
                }
            }
            for (CardSet.Pull p : pulls) {
                // variantIn resolves a null variant to the pack's print; since these boosters only
                // come as UNLIMITED, a null variant must give an UNLIMITED card and any other
                // variant must be kept as is.
                ItemStack card = CardItem.stack(p.card(), p.variantIn(BoosterPackItem.variantOf(pack)));
                check(CardItem.variantOf(card) == (p.variant() == null ? Variant.UNLIMITED : p.variant()),
                        "card keeps its print");
            }
        }
        // Fails if none of the 5000 seeds produced a Shiny Ultra Rare, since the order checks
        // would then have seen none.
        check(found, "a Shiny Ultra Rare within 5000 packs");
        helper.succeed();
    }

    /**
     * The binder: grandmaster is every card of the set with its print, and the promos
     * SVP 069-084 with it.
     */
    @GameTest(template = TEMPLATE)
    public static void binderHoldsTheSet(GameTestHelper helper) {
        List<BinderLayout.Place> grand = BinderLayout.of(BinderMode.GRANDMASTER, SET);
        List<BinderLayout.Place> master = BinderLayout.of(BinderMode.MASTER, SET);

        // Master mode has one sleeve per card number, with no Reverse prints.
        check(master.size() == 245, "Master: 245 sleeves, was " + master.size());
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, SET) == 326,
                "Grandmaster: 326 sleeves of the set, was "
                        + BinderLayout.setSize(BinderMode.GRANDMASTER, SET));
        // 326 sleeves of the set plus 16 promos makes 342 places in the Grandmaster layout.
        check(grand.size() == 342, "and the 16 promos SVP 069-084 behind them, was " + grand.size());
        // slotOf returns a negative value when no sleeve matches, so a Shiny Rare must have no
        // Reverse sleeve.
        check(BinderLayout.slotOf(grand, new CardRef(SET, 131, Variant.REVERSE.id())) < 0,
                "no Reverse Shiny Zappiku");
        check(BinderLayout.slotOf(grand, new CardRef(SET, 131)) >= 0, "Shiny Zappiku has its sleeve");
        // The 151 Grandmaster binder keeps its size.
        check(BinderLayout.setSize(BinderMode.GRANDMASTER, "sv3pt5") == 360, "151 Grandmaster unchanged");
        helper.succeed();
    }

    /**
     * Every product of the set opens to boosters of the set and cards that exist, has a
     * price from its first day on, and all of Solerian Fortunes' products sit in one block.
     */
    @GameTest(template = TEMPLATE)
    public static void productsOpenToTheirContents(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        List<SealedProduct> mine = set.products();
        check(mine.size() == 19, "19 products: " + mine.size());

        Map<String, Integer> boosters = new HashMap<>();
        for (SealedProduct p : mine) {
            // Stores each product's booster count by id for the per-product checks after the loop.
            boosters.put(p.id(), p.boosterCount());
            for (SealedProduct.BoosterEntry b : p.boosters()) {
                check(b.set().equals(SET) && b.variant() == Variant.UNLIMITED,
                        p.id() + ": Solerian Fortunes boosters");
            }
            for (SealedProduct.CardEntry c : p.cards()) {
                check(CardSets.card(c.set(), c.number()) != null,
                        p.id() + ": card " + c.set() + " #" + c.number() + " exists");
            }
            // And that is also what comes out of the box.
            ItemStack stack = SealedProductItem.stack(p, RandomSource.create(5));
            // Separate seeds for building the stack and for opening it keep the contents
            // repeatable.
            List<ItemStack> got = SealedProductItem.contents(stack, RandomSource.create(6));
            int packs = 0;
            int cards = 0;
            Map<String, Integer> cardCount = new HashMap<>();
            for (ItemStack s : got) {
                // An opened stack counts as a booster if it has a set, otherwise as a card if it
                // has a card ref; its stack size is added, not one.
                if (BoosterPackItem.setOf(s) != null) {
                    check(BoosterPackItem.setOf(s).id().equals(SET), p.id() + ": booster of Solerian Fortunes");
                    packs += s.getCount();
                } else if (CardItem.refOf(s) != null) {
                    cards += s.getCount();
                    cardCount.merge(CardItem.refOf(s).set() + "#" + CardItem.refOf(s).number(),
                            s.getCount(), Integer::sum);
                }
            }
            // Both totals must match the declared counts exactly, so items of neither kind cannot
            // make up for a missing booster or card.
            check(packs == p.boosterCount() && cards == p.cardCount(),
                    p.id() + ": " + packs + " boosters, " + cards + " cards");
            for (SealedProduct.CardEntry c : p.cards()) {
                // At least the listed count of each card must come out; extra copies of the same
                // card still pass.
                check(cardCount.getOrDefault(c.set() + "#" + c.number(), 0) >= c.count(),
                        p.id() + ": " + c.count() + "x " + c.set() + " #" + c.number());
            }
            // Prices must start on the product's first day, not earlier, and that day must not
            // fall before the set's release.
            check(p.prices().at(p.from()) > 0, p.id() + " has a price from its first day");
            check(p.prices().at(p.from().minusDays(1)) < 0, p.id() + " has no price before it existed");
            check(!p.from().isBefore(set.release()), p.id() + " not before the set");
        }

        // Booster counts of individual products, looked up by id in the map filled above.
        check(boosters.get("sv4pt5_etb") == 9 && boosters.get("sv4pt5_etb_critter_center") == 11,
                "ETB 9, Critter Center 11");
        check(boosters.get("sv4pt5_booster_bundle") == 6, "Booster Bundle 6");
        check(boosters.get("sv4pt5_tech_sticker_doughpup") == 3
                && boosters.get("sv4pt5_mini_tin_olivling") == 2, "Tech Sticker 3, Mini Tin 2");
        check(boosters.get("sv4pt5_tin_charzodon_ex") == 5, "Tin (US) 5");
        check(boosters.get("sv4pt5_premium_collection_magicatrix_ex") == 8, "Premium Collection 8");
        check(boosters.get("sv4pt5_premium_collection_elder_mammok_chrome_tracks") == 11,
                "premium collection with two ex: 11");

        SealedProduct pc = CardSets.product("sv4pt5_etb_critter_center");
        check(pc.cards().size() == 1 && pc.cards().get(0).set().equals("svp")
                        && pc.cards().get(0).number() == 75 && pc.cardCount() == 2,
                "Critter Center ETB: 2 Clothshade SVP 075");

        // SVP 074 is priced only from its tin's release on.
        CardData charizard = CardSets.card("svp", 74);
        // The promo must exist and carry this name before its price dates are checked.
        check(charizard != null && charizard.name().equals("Charzodon ex"), "SVP 074 Charzodon ex");
        // The price starts on the day the promo's tin came out and is absent the day before.
        check(charizard.prices().at(LocalDate.of(2024, 2, 8)) < 0
                        && charizard.prices().at(LocalDate.of(2024, 2, 9)) > 0,
                "SVP 074 only from its tin (09.02.2024)");
        // Older promos keep their own start dates.
        check(CardSets.card("svp", 51).prices().at(LocalDate.of(2023, 9, 22)) > 0,
                "the 151 promos keep their start");

        // The set's products must hold consecutive indices in the order products() returns them,
        // with the other set's product directly before the first one.
        int first = CardSets.productIndex(mine.get(0).id());
        for (int i = 0; i < mine.size(); i++) {
            check(CardSets.productIndex(mine.get(i).id()) == first + i,
                    "Solerian Fortunes products in one block: " + mine.get(i).id());
        }
        check(CardSets.productIndex("sv3pt5_blooming_waters") == first - 1,
                "151 products right before");
        helper.succeed();
    }
}
