/*
 * Game tests that check the price curves of modern sets whose JSON resource sets estimatedPrices.
 * Within each retail window, no priced day may fall below the shelf price. For a print's booster
 * and display series, the shelf price is the series' own value on its first retail day; for a
 * sealed product it is the msrp field. A second test looks at products sold for more than 40 days
 * and rejects a collapse on the final day that follows a high price a month earlier. Both tests
 * gather every offending entry into a list, fail once with all of them, and then check one named
 * product by hand.
 */
package com.obnerel.tcgpacks.card;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Die {@code estimated}-Preiskurven der Synthetics.
 *
 * <p>Solange ein Booster, ein Display oder ein versiegeltes Produkt zwischen {@code from} und
 * {@code until} im Handel ist, liegt kein Tag der Kurve unter dem Regalpreis.</p>
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ShelfPriceGameTests {

    private ShelfPriceGameTests() {}
    private static final String TEMPLATE = "gametest_platform";

    /**
     * Fails the running test by throwing the framework's assertion exception with msg; every check
     * below goes through it.
     */
    private static void check(boolean ok, String msg) { if (!ok) throw new GameTestAssertException(msg); }


    /**
     * Reads the set's JSON from the classpath at /tcgpacks/sets/<id>.json and returns whether its
     * estimatedPrices field is present and true. A missing resource returns false, so that set is
     * skipped rather than failed, while an I/O error fails the test with the set id.
     */
    private static boolean estimated(String id) {
        try (InputStream in = ShelfPriceGameTests.class.getResourceAsStream("/tcgpacks/sets/" + id + ".json")) {
            if (in == null) return false;
            JsonObject j = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return j.has("estimatedPrices") && j.get("estimatedPrices").getAsBoolean();
        } catch (IOException e) { throw new GameTestAssertException(id + ": " + e); }
    }

    /** Der erste Tag im Fenster, an dem der Preis unter dem Regalpreis liegt. */
    private static LocalDate firstBelow(PriceSeries s, LocalDate from, LocalDate until, long floor) {
        // Both ends are inclusive, so a window with from equal to until checks exactly one day.
        for (LocalDate d = from; !d.isAfter(until); d = d.plusDays(1)) {
            long p = s.at(d);
            // A negative price means there is no price that day, so such days are skipped rather
            // than counted as below the floor.
            if (p >= 0 && p < floor) return d;
        }
        // Null means every priced day in the window stayed at or above the floor.
        return null;
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void syntheticPricesKeepTheShelfPrice(GameTestHelper helper) {
        List<String> checked = new ArrayList<>(), wrong = new ArrayList<>();

        for (CardSet set : CardSets.all()) {
            // Only sets that pass both filters are recorded in checked, which the coverage check
            // below depends on.
            if (!set.modern() || !estimated(set.id())) continue;
            checked.add(set.id());

            for (Variant v : Variant.values()) {
                CardSet.Print p = set.print(v);
                // A print without an end of retail has no window to check and is skipped.
                if (p == null || p.until() == null) continue;
                for (PriceSeries s : new PriceSeries[]{p.booster(), p.box()}) {
                    if (s == null || s.isEmpty()) continue;
                    // The floor is the curve's own value on the first retail day. If that day has
                    // no price (a negative value), the condition p < floor can never hold for a
                    // priced day, so nothing is flagged.
                    long shelf = s.at(p.from());
                    LocalDate bad = firstBelow(s, p.from(), p.until(), shelf);
                    if (bad != null)
                        wrong.add(set.id() + " " + v.id() + (s == p.booster() ? " booster " : " display ")
                                + bad + ": " + s.at(bad) + " < " + shelf);
                }
            }
            for (SealedProduct sp : set.products()) {
                if (sp.msrp() <= 0 || sp.until() == null || sp.prices() == null || sp.prices().isEmpty()) continue;
                LocalDate bad = firstBelow(sp.prices(), sp.from(), sp.until(), sp.msrp());
                if (bad != null)
                    wrong.add(sp.id() + " " + bad + ": " + sp.prices().at(bad) + " < " + sp.msrp());
            }
        }

        // Guards against the filters silently skipping everything. If one of these nine sets lost
        // its estimatedPrices flag or its modern status, it would be missing from checked and this
        // check fails.
        check(checked.containsAll(List.of("swsh35", "sm115", "bw6", "bw8", "xy1", "xy6", "sm1", "sm8", "swsh11")),
                "the synthetic sets are checked: " + checked);
        check(wrong.isEmpty(), "below the shelf price while in the shops: " + wrong);

        // Das swsh35-ETB darf im Aug. 2021 nicht unter seine 49,99 $ fallen.
        SealedProduct etb = CardSets.product("swsh35_etb");
        // Prices are in cents, so 4999 is the 49.99 $ from the comment above.
        check(etb.prices().at(LocalDate.of(2021, 8, 1)) >= 4999L,
                "swsh35 ETB Aug. 2021 at least 49.99 $: " + etb.prices().at(LocalDate.of(2021, 8, 1)));
        helper.succeed();
    }

    @GameTest(template = TEMPLATE, timeoutTicks = 200)
    public static void noDropAtTheEndOfRetail(GameTestHelper helper) {
        List<String> wrong = new ArrayList<>();
        for (CardSet set : CardSets.all())
            for (SealedProduct p : set.products()) {
                if (p.msrp() <= 0 || p.until() == null || p.prices() == null || p.prices().isEmpty()) continue;
                if (!p.until().isAfter(p.from().plusDays(40))) continue;   // nur Produkte, die länger als 40 Tage im Handel sind
                // Takes the price 31 days before the end of retail and the price on the last day.
                long before = p.prices().at(p.until().minusDays(31));
                long last = p.prices().at(p.until());
                // Flags only a drop below half the earlier price, and only after that earlier
                // price was more than 15 % above MSRP. For example, msrp 4999 gives a threshold of
                // 5748 in integer maths. Then before 8000 with last 3999 is flagged (7998 < 8000),
                // while last 4000 is not (8000 is not below 8000).
                if (before > p.msrp() * 115 / 100 && last * 2 < before)
                    wrong.add(p.id() + " " + p.until() + ": " + before + " -> " + last);
            }
        check(wrong.isEmpty(), "back to the shelf price on the last day: " + wrong);
        SealedProduct etb = CardSets.product("me2pt5_etb");
        // 10000 cents is 100 $; the date falls after this product's retail window.
        check(etb.prices().at(LocalDate.of(2028, 6, 1)) > 10000,
                "me2pt5 ETB stays at its market price after 2028: " + etb.prices().at(LocalDate.of(2028, 6, 1)));
        helper.succeed();
    }
}
