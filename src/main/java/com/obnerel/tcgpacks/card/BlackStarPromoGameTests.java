package com.obnerel.tcgpacks.card;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.store.SellerOffer;
import com.obnerel.tcgpacks.village.VillageStock;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the base set's black-star promos: their release days, how sellers
 * offer them, and the stamped prints that belong to another set's card.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class BlackStarPromoGameTests {
    private static final String TEMPLATE = "gametest_platform";
    private static final String SET = "basep";

    /**
     * A fixed "today" keeps the price checks independent of the real clock.
     */
    private static final LocalDate TODAY = LocalDate.of(2026, 9, 1);

    private BlackStarPromoGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    private static JsonObject soll() {
        // Try-with-resources closes the stream. A missing resource gives null, which the next
        // check turns into a test failure.
        try (InputStream in = BlackStarPromoGameTests.class.getResourceAsStream("/tcgpacks/steckbriefe.json")) {
            check(in != null, "/tcgpacks/steckbriefe.json missing (gen_prices.py writes it)");
            JsonObject all = JsonParser.parseReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            check(all.has(SET), "no Steckbrief for " + SET);
            return all.getAsJsonObject(SET);
        } catch (IOException e) {
            throw new GameTestAssertException("steckbriefe.json: " + e);
        }
    }

    /**
     * Maps each card number to its release day, kept in number order by the TreeMap. A non-numeric
     * key or an unparsable date throws.
     */
    private static java.util.Map<Integer, LocalDate> days() {
        java.util.Map<Integer, LocalDate> out = new java.util.TreeMap<>();
        for (var e : soll().getAsJsonObject("erscheinen").entrySet())
            out.put(Integer.parseInt(e.getKey()), LocalDate.parse(e.getValue().getAsString()));
        return out;
    }

    @GameTest(template = TEMPLATE)
    public static void promosAppearOnTheirDay(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        check(set != null && !set.hasBoosters() && set.products().isEmpty(),
                SET + ": a promo set without boosters or products");

        java.util.Map<Integer, LocalDate> days = days();
        // Equal sizes, together with the lookup per card below, mean exactly one day per card and
        // no stray days.
        check(days.size() == set.cards().size() && set.cards().size() == 59,
                "a day for each of the 59 cards: " + days.size());
        // The set's release is the day of its first card.
        LocalDate first = days.values().stream().min(LocalDate::compareTo).orElseThrow();
        check(set.release().equals(first),
                "the set starts with its first card: " + set.release() + " / " + first);

        for (CardData c : set.cards()) {
            LocalDate day = days.get(c.number());
            check(day != null, "#" + c.number() + " has a day");
            // The day before it appears the card has no price; from its day on it has one.
            check(c.prices().at(day.minusDays(1)) < 0,
                    "#" + c.number() + " no price before " + day);
            check(c.prices().at(day) > 0, "#" + c.number() + " priced on " + day);
            check(c.prices().at(TODAY) > 0, "#" + c.number() + " priced today");
        }

        // The days as researched.
        check(days.get(1).equals(LocalDate.of(1999, 7, 1))
                && days.get(2).equals(LocalDate.of(1999, 11, 10))
                && days.get(7).equals(LocalDate.of(1999, 11, 9))
                && days.get(53).equals(LocalDate.of(2003, 3, 18)),
                "days as researched");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void sellersBringThemFromTheirDay(GameTestHelper helper) {
        CardSet set = CardSets.get(SET);
        // Sellers' ordinary lots include the promo set, the village shop does not.
        check(SellerOffer.offered(LocalDate.of(1999, 11, 10)).contains(set),
                "sellers' ordinary lots take the promo set");
        check(!VillageStock.sells(set), "the village shop has no boosters of it");

        java.util.Map<Integer, LocalDate> days = days();
        // The movie promos (#2 to #5) show up from the premiere on, not before.
        java.util.Set<Integer> movie = Set.of(2, 3, 4, 5);
        // 3000 rolls from seed 1 on the day before the premiere, and none may contain a movie
        // promo. Fixed seeds make every run roll the same offers.
        check(seen(LocalDate.of(1999, 11, 9), days, 3000, 1).stream()
                .noneMatch(movie::contains), "no movie promo before the premiere");
        // One movie promo anywhere in 3000 rolls from seed 2 is enough to pass.
        check(seen(LocalDate.of(1999, 11, 10), days, 3000, 2).stream()
                .anyMatch(movie::contains), "movie promos from the premiere on");

        // Around every release day, no promo is offered before its own day.
        long seed = 100;
        // The set drops days shared by several cards, so each day is rolled once. The seed grows
        // with every call so that no two calls repeat the same rolls.
        for (LocalDate day : new java.util.HashSet<>(days.values())) {
            // The result is unused because seen() itself fails the test when a promo is offered
            // early.
            seen(day.minusDays(1), days, 150, seed++);
            seen(day, days, 150, seed++);
        }
        helper.succeed();
    }

    /** Rolls the day's seller offers n times, checks the promos in them and returns their numbers. */
    private static java.util.Set<Integer> seen(LocalDate day,
            java.util.Map<Integer, LocalDate> days, int n, long seed) {
        java.util.Set<Integer> out = new java.util.HashSet<>();
        RandomSource random = RandomSource.create(seed);
        for (int i = 0; i < n; i++) {
            // Each roll gets its own source drawn from the seeded one. The outer source then
            // advances by one value per roll, however much randomness a roll uses.
            for (SellerOffer.Ware w : SellerOffer.roll(day, RandomSource.create(random.nextLong()), 0.0)) {
                CardData c = CardItem.cardOf(w.stack());
                // Wares that are not cards, or are cards of another set, are skipped.
                if (c == null || !c.set().id().equals(SET)) continue;
                // isBefore is strict, so a promo offered on its own day passes.
                check(!day.isBefore(days.get(c.number())),
                        "#" + c.number() + " offered on " + day + ", out " + days.get(c.number()));
                check(w.value() > 0, "#" + c.number() + " offered with a value");
                out.add(c.number());
            }
        }
        return out;
    }

    @GameTest(template = TEMPLATE)
    public static void stampedPrintsBelongToTheirCard(GameTestHelper helper) {
        JsonObject stamped = soll().getAsJsonObject("sonderdrucke");
        check(stamped.size() == 6, "six stamped prints of 1999: " + stamped.size());

        java.util.Map<Integer, LocalDate> days = days();
        for (var e : stamped.entrySet()) {
            int nr = Integer.parseInt(e.getKey());
            JsonArray o = e.getValue().getAsJsonArray();
            String owner = o.get(0).getAsString();
            CardData card = CardSets.card(SET, nr);
            // o holds the owner set id at index 0 and the original's number at index 1.
            CardData original = CardSets.card(owner, o.get(1).getAsInt());
            check(card != null && original != null, "#" + nr + " and its original " + o);

            // The stamped print belongs to its original's set and is one of its promos.
            check(owner.equals(card.belongsTo()),
                    "#" + nr + " belongs to " + card.belongsTo() + ", not " + owner);
            check(CardSets.promosOf(owner).contains(card), "#" + nr + " a promo of " + owner);
            // Named and numbered after the original.
            check(card.name().startsWith(original.name()),
                    "#" + nr + " " + card.name() + " is " + original.name());
            // For example, an original numbered 58 requires a printed number starting with "58/".
            check(card.printedNumber().startsWith(original.number() + "/"),
                    "#" + nr + " printed " + card.printedNumber());
            // ... priced from its day on.
            check(card.prices().at(days.get(nr)) > 0 && card.prices().at(TODAY) > 0,
                    "#" + nr + " has prices");
            // ... and sorted in behind the set's own cards of the Grandmaster binder,
            // but not into the Master binder.
            List<BinderLayout.Place> grand = BinderLayout.of(BinderMode.GRANDMASTER, owner);
            // The two-argument CardRef is the unlimited variant, so only that variant's slot is
            // looked up.
            int slot = BinderLayout.slotOf(grand, new CardRef(SET, nr));
            // slotOf returns a negative slot for a card that is absent. The first condition then
            // fails, so grand.get is never reached with it.
            check(slot >= BinderLayout.setSize(BinderMode.GRANDMASTER, owner)
                    && grand.get(slot).promo(),
                    "#" + nr + " behind the set's own cards in its Grandmaster binder (" + slot + ")");
            check(BinderLayout.slotOf(BinderLayout.of(BinderMode.MASTER, owner),
                    new CardRef(SET, nr)) < 0, "#" + nr + " not in the Master binder");
        }

        // Only cards numbered above 100 may belong to another set.
        for (CardData c : CardSets.get(SET).cards())
            check(c.number() > 100 || c.belongsTo() == null, "#" + c.number() + " belongs to no set");

        // The stamped card costs more than the plain one.
        LocalDate dec99 = LocalDate.of(1999, 12, 1);
        // Compares the stamped print with the plain card's unlimited line on the same day.
        check(CardSets.card(SET, 102).prices().at(dec99)
                > CardSets.card("base1", 58).prices(Variant.UNLIMITED).at(dec99),
                "the E3 stamp costs more than the plain card");
        helper.succeed();
    }
}
