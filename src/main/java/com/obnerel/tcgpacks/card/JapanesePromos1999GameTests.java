package com.obnerel.tcgpacks.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.store.SellerOffer;
import com.obnerel.tcgpacks.village.VillageStock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The promo set "jp_promo": 64 cards, without boosters. Check that
 *  - numbers 14-63 carry their Steckbrief date, stay off every product
 *    and only are priced from their day on,
 *  - the village shop does not stock the set and only the sellers
 *    bring it, never before a card's day, and
 *  - the triple-get promo #64 comes from the set's file too, off
 *    every product, priced only from its day and only with the
 *    sellers.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class JapanesePromos1999GameTests {

    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "jp_promo";
    private static final int FIRST = 14;
    private static final int LAST = 63;
    private static final int TRIPLE_GET = 64;
    private static final int TOTAL = 64;
    /**
     * A fixed "today" keeps the current-price checks off the machine clock, so they give the same
     * result on every run.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 9, 1);

    private JapanesePromos1999GameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** The per-promo appearance days, straight from the Steckbrief. */
    private static Map<Integer, LocalDate> days() {
        JsonObject s;
        try (InputStream in = JapanesePromos1999GameTests.class.getResourceAsStream(
                "/tcgpacks/steckbriefe.json")) {
            // This check comes before the reader is built, since InputStreamReader rejects a null
            // stream with a bare NullPointerException.
            check(in != null, "/tcgpacks/steckbriefe.json missing (gen_prices.py writes it)");
            s = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonObject(SET);
        } catch (IOException e) {
            // Only I/O failures are wrapped here; the assertion thrown by check above is not an
            // IOException and passes through unchanged.
            throw new GameTestAssertException("steckbriefe.json: " + e);
        }
        // s != null is tested first, so the short-circuit keeps the later lookups off a missing
        // set entry.
        check(s != null && s.has("erscheinen") && s.get("nurEinzeln").getAsBoolean(),
                "Steckbrief " + SET + ": nurEinzeln with days");
        // TreeMap keeps the numbers in ascending order; a key that is not an integer or a value
        // that is not an ISO date makes parsing throw.
        Map<Integer, LocalDate> out = new TreeMap<>();
        for (var e : s.getAsJsonObject("erscheinen").entrySet())
            out.put(Integer.parseInt(e.getKey()), LocalDate.parse(e.getValue().getAsString()));
        return out;
    }

    @GameTest(template = TEMPLATE)
    public static void promosAppearOnTheirDay(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set != null && set.cards().size() == TOTAL,
                SET + ": " + TOTAL + " cards, not " + (set == null ? 0 : set.cards().size()));
        Map<Integer, LocalDate> days = days();

        // Numbers 14 to 63 are special goods: in no product, priced from
        // their day on, and a date in 1999 (or late 1998).
        Set<Integer> inProducts = new HashSet<>();
        // This scans the products of every set, so a promo placed in another set's product is
        // caught as well.
        for (SealedProduct p : CardSets.products())
            for (SealedProduct.CardEntry c : p.cards())
                if (SET.equals(c.set())) inProducts.add(c.number());
        for (int n = FIRST; n <= LAST; n++) {
            CardData c = set.card(n);
            LocalDate day = days.get(n);
            check(c != null && day != null, "#" + n + " with its day");
            check(!inProducts.contains(n), "#" + n + " is in no product (special goods)");
            check(c.belongsTo() == null, "#" + n + " belongs to no set's product");
            // A price of zero or below means unpriced; the day before the appearance day is the
            // last one that must still be unpriced.
            check(c.prices().at(day.minusDays(1)) <= 0, "#" + n + " no price before " + day);
            check(c.prices().at(day) > 0 && c.prices().at(TODAY) > 0,
                    "#" + n + " priced from " + day + " on");
            check(!day.isBefore(LocalDate.of(1998, 11, 24)) && day.getYear() <= 1999,
                    "#" + n + " a promo of 1999: " + day);
        }
        // Numbers 1 to 13 keep their product.
        for (int n = 1; n < FIRST; n++)
            check(inProducts.contains(n), "#" + n + " still comes in its product");

        // Spot checks against the dated file.
        check(days.get(14).equals(LocalDate.of(1999, 1, 1))
                        && days.get(48).equals(LocalDate.of(1999, 7, 17))
                        && days.get(63).equals(LocalDate.of(1999, 12, 15)),
                "days as researched");
        // Only these three rarities are pinned; a change to any other card's rarity passes
        // unnoticed.
        check(set.card(48).rarity() == Rarity.RARE_HOLO
                        && set.card(31).rarity() == Rarity.RARE_HOLO
                        && set.card(24).rarity() == Rarity.RARE,
                "holo as researched");
        helper.succeed();
    }

    /**
     * The timeout has to cover 8000 seller rolls plus 240 for each distinct appearance day.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 1800)
    public static void onlySellersBringThem(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(!set.hasBoosters() && !VillageStock.sells(set),
                "no boosters, not in the village shop");
        check(SellerOffer.offered(LocalDate.of(1999, 7, 17)).contains(set),
                "sellers' ordinary lots take the set");
        Map<Integer, LocalDate> days = days();
        // The day before the movie the sellers bring no Ancient Mew.
        Set<Integer> before = seen(LocalDate.of(1999, 7, 16), days, 4000, 11);
        check(!before.contains(48), "no Ancient Mew before the movie");
        // On March 1 2000 the 1999 promos are out.
        Set<Integer> late = seen(LocalDate.of(2000, 3, 1), days, 4000, 12);
        check(late.stream().anyMatch(n -> n >= FIRST),
                "sellers bring the new promos: " + late);
        // The day before each appearance day and the day itself: no
        // promo may turn up before its day.
        long seed = 200;
        // The HashSet rolls each distinct day once even when several promos share it, and the seed
        // advances per call so no two samplings repeat. The returned sets are discarded because
        // the checks inside seen do the work.
        for (LocalDate day : new HashSet<>(days.values())) {
            seen(day.minusDays(1), days, 120, seed++);
            seen(day, days, 120, seed++);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void tripleGetCharizard(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        CardData c = set.card(TRIPLE_GET);
        LocalDate day = LocalDate.of(2002, 1, 31);
        check(c != null && c.rarity() == Rarity.RARE_HOLO && c.belongsTo() == null,
                "#" + TRIPLE_GET + " a holo of no set's product");
        check(day.equals(days().get(TRIPLE_GET)),
                "#" + TRIPLE_GET + " from 31.01.2002: " + days().get(TRIPLE_GET));
        for (SealedProduct p : CardSets.products())
            for (SealedProduct.CardEntry e : p.cards())
                check(!(SET.equals(e.set()) && e.number() == TRIPLE_GET),
                        "#" + TRIPLE_GET + " is in no product: " + p.id());
        check(c.prices().at(day.minusDays(1)) <= 0 && c.prices().at(day) > 0,
                "#" + TRIPLE_GET + " priced from its day on");
        // Prices are in cents, so the window is 5 000 to 8 000 $ and the 2002 limit of 10 000
        // below is 100 $.
        long today = c.prices().at(TODAY);
        check(today >= 500_000 && today <= 800_000,
                "#" + TRIPLE_GET + " today about 6 500 $: " + today);
        check(c.prices().at(LocalDate.of(2002, 6, 1)) < 10_000,
                "#" + TRIPLE_GET + " cheap in 2002: " + c.prices().at(LocalDate.of(2002, 6, 1)));
        check(SellerOffer.offered(day).contains(set)
                        && !set.hasBoosters() && !VillageStock.sells(set),
                "only sellers");
        helper.succeed();
    }

    /** Rolls the sellers' wares n times and returns the numbers of this
     *  set they offered, every one checked against its day on the spot. */
    private static Set<Integer> seen(LocalDate day, Map<Integer, LocalDate> days, int n, long seed) {
        Set<Integer> out = new HashSet<>();
        // Each roll gets its own RandomSource seeded from this one, so the n rolls differ while
        // the whole sequence still follows from seed.
        RandomSource random = RandomSource.create(seed);
        for (int i = 0; i < n; i++)
            for (SellerOffer.Ware w : SellerOffer.roll(
                    day, RandomSource.create(random.nextLong()), 0.0))
                if (CardItem.cardOf(w.stack()) instanceof CardData c && c.set().id().equals(SET)) {
                    // This is checked per ware rather than after collecting, so a failure names
                    // the exact day and card.
                    check(!day.isBefore(days.get(c.number())),
                            "#" + c.number() + " offered on " + day + ", out " + days.get(c.number()));
                    check(w.value() > 0, "#" + c.number() + " offered with a value");
                    out.add(c.number());
                }
        return out;
    }
}
