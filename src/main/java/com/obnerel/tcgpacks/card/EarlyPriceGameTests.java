/*
 * Scans set data files for market prices first recorded long after a release date yet carried back
 * to it, and pins selected early prices of several loaded sets to fixed ranges. setFile reads a
 * set's JSON from the classpath, and findings walks its cards, card variants, sealed goods,
 * per-print sealed goods and products. For each price series it calls lateMarket with a reference
 * date and an optional end of the shop-price period. For card series it clears a finding when
 * sportEstimate, built on valueAt, shows the early value matches the late value scaled along the
 * display curve. noSetBackdatesLaterPrices runs findings over every set id, while the remaining
 * tests check the rule on inline series and check prices read through CardSets.
 */
package com.obnerel.tcgpacks.card;

import java.time.LocalDate;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests zur Fruehpreis-Pruefung: kein Set darf einen erst Jahre nach dem
 * Release erhobenen Marktpreis auf den Release zurueckdatieren, und die
 * recherchierten Anker-Preise der Sets muessen in ihren Spannen liegen.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class EarlyPriceGameTests {

    /**
     * Template name shared by every GameTest here; with prefixing turned off by the class
     * annotation it is used as written.
     */
    private static final String TEMPLATE = "gametest_platform";

    /** Zwei Jahre (plus ein Tag) nach dem Bezugsdatum. */
    private static final long MAX_GAP_DAYS = 731;
    /** Kategorien der Befunde (Text vor dem ':'). */
    private static final String CARDS = "cards";
    private static final String SEALED = "sealed";
    private static final String PRODUCTS = "products";

    /**
     * Hingenommene Ausnahmen "Set-Id -> Befundkategorien"; derzeit leer.
     */
    private static final java.util.Map<String, java.util.Set<String>> OPEN = java.util.Map.ofEntries(
    );

    private static final long SPORT_FLOOR = 1;

    private EarlyPriceGameTests() {}

    /**
     * Fails the running GameTest with the message as soon as the condition is false; all
     * assertions in this class go through here.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Reads the set's JSON object from the classpath. A missing resource fails through check
     * inside the try, and because GameTestAssertException is not an IOException it passes out
     * unchanged; only read errors are wrapped with the set id.
     */
    private static com.google.gson.JsonObject setFile(String id) {
        try (var in = EarlyPriceGameTests.class.getResourceAsStream("/tcgpacks/sets/" + id + ".json")) {
            check(in != null, id + ": set file missing");
            return com.google.gson.JsonParser.parseReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8)
            ).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new GameTestAssertException(id + ": " + e);
        }
    }

    /**
     * Price points are two-element arrays [ISO date, value]; this reads element 0 and requires
     * yyyy-MM-dd text, otherwise LocalDate.parse throws.
     */
    private static LocalDate day(com.google.gson.JsonElement e) {
        return LocalDate.parse(e.getAsString());
    }

    /**
     * Datum des ersten spaeteren Marktpreises einer Preiszeitreihe ab ref,
     * wenn er mehr als MAX_GAP_DAYS nach ref (bzw. nach until) liegt - sonst
     * null.
     */
    static LocalDate lateMarket(com.google.gson.JsonArray points, LocalDate ref, LocalDate until) {
        // No series means nothing to report.
        if (points == null || points.isEmpty()) return null;
        // start becomes the value of the first point dated on or after ref; it stays -1 when every
        // point is earlier than ref.
        long start = -1;
        for (var p : points) {
            if (!day(p.getAsJsonArray().get(0)).isBefore(ref)) {
                start = p.getAsJsonArray().get(1).getAsLong();
                break;
            }
        }
        // Window end is the later of ref and until, plus 731 days; with ref at day 0 and until at
        // day 257, a point counts as late only after day 988.
        LocalDate limit = (until != null && until.isAfter(ref) ? until : ref).plusDays(MAX_GAP_DAYS);
        // The array order is taken as date order: the first point that is not skipped ends the
        // scan.
        for (var p : points) {
            LocalDate d = day(p.getAsJsonArray().get(0));
            long v = p.getAsJsonArray().get(1).getAsLong();
            // Punkte im ersten Monat nach ref und ein gleichbleibender
            // Ladenpreis bis until zaehlen nicht; der erste spaetere Punkt entscheidet.
            if (!d.isAfter(ref.plusDays(31)) || until != null && !d.isAfter(until)
                    && (v == start || v == points.get(0).getAsJsonArray().get(1).getAsLong()))
                continue;
            // Only this first qualifying point decides; it is returned when it lies past the
            // window, and null means the first later price came soon enough.
            return d.isAfter(limit) ? d : null;
        }
        // Reached when every point was skipped, e.g. a series holding only the shelf plateau.
        return null;
    }

    /**
     * Wert am Datum d, log-linear zwischen den naechsten Punkten; vor dem
     * ersten Punkt gilt dessen Wert, nach dem letzten der letzte Wert.
     */
    static double valueAt(com.google.gson.JsonArray points, LocalDate d) {
        // prev and pv carry the last point strictly before d while scanning in array order.
        LocalDate prev = null;
        double pv = 0;
        for (var p : points) {
            LocalDate t = day(p.getAsJsonArray().get(0));
            double v = p.getAsJsonArray().get(1).getAsDouble();
            if (!d.isAfter(t)) {
                // On or before the first point, or exactly on a point, that point's value is
                // returned without interpolation.
                if (prev == null || d.equals(t)) return v;
                // f is d's fraction of the way from prev to t; the max with 1 avoids division by
                // zero when two points share a date.
                double f = (double) (d.toEpochDay() - prev.toEpochDay()) / Math.max(1, t.toEpochDay() - prev.toEpochDay());
                // Interpolates in log space: from 100 at day 0 to 400 at day 10, day 5 gives
                // exp(log 100 + 0.5 * log 4) = 200, not the linear 250.
                return Math.exp(Math.log(pv) + f * (Math.log(v) - Math.log(pv)));
            }
            prev = t;
            pv = v;
        }
        // After the last point its value holds; an empty series yields 0.
        return pv;
    }

    /**
     * Folgt die Kartenkurve zwischen ref und late der Displaykurve? Dann ist
     * der fruehe Preis aus dem spaeteren ueber die Displaypreise abgeleitet.
     */
    static boolean sportEstimate(com.google.gson.JsonArray points, LocalDate ref, LocalDate late, com.google.gson.JsonArray box) {
        // Card value at the reference date, compared below against a value rebuilt from the late
        // price.
        double v0 = valueAt(points, ref);
        long vLate = Math.round(valueAt(points, late));
        // Expected early value is the late card value scaled by the display's ref-to-late price
        // ratio, at least 1; with box 7200 at ref and 3300 at late, a late value of 81 gives
        // 176.7.
        double expected = Math.max(1.0, vLate * valueAt(box, ref) / valueAt(box, late));
        // Tolerance is 2 or 5 % of the early value, whichever is larger: 177 against 176.7 passes,
        // while 10 against 21.8 differs by 11.8 and fails.
        return Math.abs(v0 - expected) <= Math.max(2.0, 0.05 * v0);
    }

    /** Alle Befunde eines Set-Steckbriefs, je "Kategorie: Beschreibung (Datum)". */
    static java.util.List<String> findings(String id) {
        // Findings are strings "category: text (date)"; the text before the first colon is what
        // the OPEN map and the test filter match on.
        var j = setFile(id);
        // release must be an ISO date; it is the default reference date for sealed goods and
        // products.
        LocalDate release = LocalDate.parse(j.get("release").getAsString());
        var out = new java.util.ArrayList<String>();
        // Displaypreise fuer den Abgleich der Kartenkurven, nicht bei critters-Sets
        var box = !j.has("game") || "critters".equals(j.get("game").getAsString()) || !j.has("box")
                ? null : j.getAsJsonObject("box").getAsJsonArray("prices");
        // Druckausfuehrungen mit ihren Bezugsdaten
        var prints = new java.util.HashMap<String, com.google.gson.JsonObject>();
        // Print entries are keyed by their id; a repeated id keeps the last entry.
        if (j.has("variants"))
            for (var v : j.getAsJsonArray("variants")) prints.put(v.getAsJsonObject().get("id").getAsString(), v.getAsJsonObject());
        for (var ce : j.getAsJsonArray(CARDS)) {
            var c = ce.getAsJsonObject();
            var prices = c.getAsJsonArray("prices");
            // Cards without prices produce no finding.
            if (prices == null || prices.isEmpty()) continue;
            LocalDate first = day(prices.get(0).getAsJsonArray().get(0));
            // A series that starts after the release is judged from its own first date, so a
            // late-starting series is not measured against the release.
            LocalDate ref = first.isAfter(release) ? first : release;
            // Cards get no shop-price period, so only the first-month skip applies to them.
            LocalDate late = lateMarket(prices, ref, null);
            // A late card price is excused when the early value follows the display curve; sets
            // without a usable display are never excused.
            if (late != null && box != null && sportEstimate(prices, ref, late, box)) late = null;
            if (late != null) out.add(CARDS + ": #" + c.get("number").getAsInt() + " " + c.get("name").getAsString() + " (" + late + ")");
            // Kartenvarianten zaehlen ab dem Startdatum ihrer Druckausfuehrung,
            // wenn dieses nach dem Bezugsdatum der Karte liegt.
            if (c.has("variants")) for (var v : c.getAsJsonObject("variants").entrySet()) {
                LocalDate vref = ref;
                // A variant whose key names a print starts at the later of that print's "from"
                // date and the card's reference date; unknown keys keep the card's reference.
                if (prints.containsKey(v.getKey())) { LocalDate from = day(prints.get(v.getKey()).get("from")); vref = from.isAfter(ref) ? from : ref; }
                late = lateMarket(v.getValue().getAsJsonArray(), vref, null);
                if (late != null && box != null && sportEstimate(v.getValue().getAsJsonArray(), vref, late, box)) late = null;
                if (late != null) out.add(CARDS + ": #" + c.get("number").getAsInt() + " " + v.getKey() + " (" + late + ")");
            }
        }
        // Versiegelte Ware: bis zum Ende der Unlimited-Ausgabe gilt der Ladenpreis
        var unl = prints.get("unlimited");
        // The "until" of the unlimited print, when given, ends the shelf-price plateau for the
        // set-level booster and display series.
        LocalDate unlUntil = unl != null && unl.has("until") ? day(unl.get("until")) : null;
        if (j.has("booster") && !j.getAsJsonArray("booster").isEmpty()) {
            // Set-level sealed series are measured from the release, not from their first price
            // date.
            var late = lateMarket(j.getAsJsonArray("booster"), release, unlUntil);
            if (late != null) out.add(SEALED + ": Booster (" + late + ")");
        }
        if (j.has("box")) {
            var late = lateMarket(j.getAsJsonObject("box").getAsJsonArray("prices"), release, unlUntil);
            if (late != null) out.add(SEALED + ": Display (" + late + ")");
        }
        // Other prints are checked with their own from/until; the unlimited print is skipped
        // because its sealed goods are the set-level series checked above.
        for (var p : prints.entrySet()) {
            if (p.getKey().equals("unlimited")) continue;
            // Every print other than unlimited needs a "from" date here.
            LocalDate from = day(p.getValue().get("from"));
            LocalDate until = p.getValue().has("until") ? day(p.getValue().get("until")) : null;
            for (var key : new String[]{"booster", "box"}) {
                if (p.getValue().has(key)) {
                    var late = lateMarket(p.getValue().getAsJsonArray(key), from, until);
                    if (late != null) out.add(SEALED + ": " + key + " " + p.getKey() + " (" + late + ")");
                }
            }
        }
        if (j.has(PRODUCTS)) for (var pe : j.getAsJsonArray(PRODUCTS)) {
            var p = pe.getAsJsonObject();
            // Products without "from" count from the release; without "until" no shelf plateau is
            // allowed.
            LocalDate from = p.has("from") ? day(p.get("from")) : release;
            LocalDate until = p.has("until") ? day(p.get("until")) : null;
            var late = lateMarket(p.getAsJsonArray("prices"), from, until);
            if (late != null) out.add(PRODUCTS + ": " + p.get("id").getAsString() + " (" + late + ")");
        }
        return out;
    }

    @GameTest(template = TEMPLATE)
    public static void noSetBackdatesLaterPrices(GameTestHelper helper) {
        var bad = new java.util.ArrayList<String>();
        for (String id : CardSets.ids()) {
            // Sets flagged with "estimatedPrices" are excluded entirely.
            if (setFile(id).has("estimatedPrices")) continue; // geschaetzte Preise werden nicht geprueft
            // Accepted finding categories for this set; with OPEN empty, every finding counts.
            var open = OPEN.getOrDefault(id, java.util.Set.of());
            // Keeps findings whose category, the text before the first colon, is not accepted for
            // this set.
            var f = findings(id).stream().filter(x -> !open.contains(x.substring(0, x.indexOf(':')))).toList();
            // Each offending set is reported with its count and at most three examples, keeping
            // the failure message short.
            if (!f.isEmpty()) bad.add(id + " " + f.size() + "x, z. B. "
                    + f.subList(0, Math.min(3, f.size())));
        }
        check(bad.isEmpty(), "first market price more than two years after the release "
                + "(historie.json or Steckbrief \"vorbild\" missing, tools/pruefe_fruehpreise.py): " + bad);
        helper.succeed();
    }

    /**
     * Die Regel erkennt einen zurueckdatierten spaeten Preis und laesst
     * recherchierte Altpreise, den Ladenpreis in der Shop-Zeit und der
     * Displaykurve folgende Kartenkurven durch.
     */
    @GameTest(template = TEMPLATE)
    public static void ruleCatchesBackdatedPrices(GameTestHelper helper) {
        // Reference date for the three lateMarket cases; each series starts on it, so ref equals
        // its first point.
        LocalDate rel = LocalDate.of(2000, 10, 16);
        // Der Fehler: ein 2021er Preis auf 2000 zurueckdatiert
        var flat = com.google.gson.JsonParser.parseString(
                "[[\"2000-10-16\",16481],[\"2021-01-01\",16481],[\"2021-02-01\",17000]]").getAsJsonArray();
        // start is 16481; the second point lies far beyond 31 days, no until is given, so it is
        // the first qualifying point and lies past the 731-day window.
        check(LocalDate.of(2021, 1, 1).equals(lateMarket(flat, rel, null)),
                "backdated 2021 price is caught");
        // Recherchierter Altpreis: Dezember 2000, erst 2021 ein neuer Preis
        var researched = com.google.gson.JsonParser.parseString(
                "[[\"2000-10-16\",1755],[\"2000-12-01\",1750],[\"2021-01-01\",16481]]").getAsJsonArray();
        // The second point is 46 days after ref, past the first-month skip but inside the window,
        // so null is returned before the later price is reached.
        check(lateMarket(researched, rel, null) == null,
                "researched price (Beckett Dec. 2000) is fine");
        // Ladenpreis: ein Plateau bis until bleibt still
        var shelf = com.google.gson.JsonParser.parseString(
                "[[\"2000-10-16\",999],[\"2001-06-30\",999],[\"2002-07-01\",800]]").getAsJsonArray();
        // The 999 point dated on until matches start and is skipped; the 800 point lies 366 days
        // after until, inside the window ending 731 days after until.
        check(lateMarket(shelf, rel, LocalDate.of(2001, 6, 30)) == null,
                "shelf price during the shop period is fine");
        // Folgt der Displaykurve -> gruen; flach/kopiert -> rot
        LocalDate srel = LocalDate.of(2000, 7, 15);
        LocalDate may08 = LocalDate.of(2008, 5, 1);
        var box = com.google.gson.JsonParser.parseString(
                "[[\"2000-07-15\",7200],[\"2001-06-30\",7200],[\"2008-05-01\",3300]]").getAsJsonArray();
        var curve = com.google.gson.JsonParser.parseString(
                "[[\"2000-07-15\",177],[\"2008-05-01\",81],[\"2019-06-01\",157]]").getAsJsonArray();
        // Box falls from 7200 to 3300 by late; 81 scaled by 7200/3300 is 176.7, within 2 of 177.
        check(sportEstimate(curve, srel, may08, box), "sport card following the box curve is fine");
        var floor = com.google.gson.JsonParser.parseString(
                "[[\"2000-07-15\",10],[\"2015-01-01\",10],[\"2019-06-01\",12]]").getAsJsonArray();
        // Card value is 10 at both ends, box value at late is 3300, so expected is 21.8 against
        // 10, outside the tolerance of 2.
        check(!sportEstimate(floor, srel, LocalDate.of(2015, 1, 1), box),
                "sport card flat on the old 10-cent floor is caught");
        var derived = com.google.gson.JsonParser.parseString(
                "[[\"2000-07-15\",105],[\"2015-01-01\",105],[\"2019-06-01\",147]]").getAsJsonArray();
        // Flat 105 scales to about 229, far outside 5 % of 105.
        check(!sportEstimate(derived, srel, LocalDate.of(2015, 1, 1), box),
                "flat print is caught");
        var copied = com.google.gson.JsonParser.parseString(
                "[[\"2000-07-15\",157],[\"2019-06-01\",157]]").getAsJsonArray();
        // late lies past the last box point, so the box ratio stays 7200/3300 and 157 scales to
        // about 342.5 against 157.
        check(!sportEstimate(copied, srel, LocalDate.of(2019, 6, 1), box),
                "sport price copied back is caught");
        helper.succeed();
    }

    /** ex-Sets: recherchierte Ankerpreise. */
    @GameTest(template = TEMPLATE)
    public static void exSetsHaveResearchedEarlyPrices(GameTestHelper helper) {
        LocalDate beckett = LocalDate.of(2008, 3, 1);
        // Values are in cents, as the messages pair 329 with 3.29 $ and 400-700 with 4-7 $.
        long mewtwo = card("ex1", 101).at(LocalDate.of(2004, 2, 1));
        check(mewtwo >= 1 && mewtwo <= 1_100, "Psytron ex Feb. 2004 at most 9.50 $ (Scrye #68), is " + mewtwo);
        long charizard = card("ex6", 105).at(beckett);
        check(charizard >= 11_000 && charizard <= 18_000,
                "Charzodon ex (EmberRed & MossGreen) March 2008 110-180 $ (Beckett), is " + charizard);
        // The release value must be positive and below the 2008 value, so the early price is not a
        // flat copy of the later one.
        long charizardRelease = card("ex6", 105).at(CardSets.get("ex6").release());
        check(charizardRelease > 0 && charizardRelease < charizard,
                "Charzodon ex cheaper on release (derived) than in 2008: " + charizardRelease);
        long lugia = card("ex10", 105).at(beckett);
        check(lugia >= 4_000 && lugia <= 7_000, "Abysswing ex March 2008 40-70 $ (Beckett), is " + lugia);
        long star = card("ex15", 100).at(beckett);
        check(star >= 1 && star <= 5_000, "Charzodon Gold Star March 2008 (still in the shops, trade cap) at most 50 $ (Beckett), is " + star);
        long common = card("ex15", 43).at(beckett);
        check(common >= 1 && common <= 20, "Wyrm Borderlands common March 2008 (trade cap) at most 0.20 $ (Beckett), is " + common);
        // Booster prices are read through the set-level booster series, not through a print.
        long pack = CardSets.get("ex6").boosterPrices().at(beckett);
        check(pack >= 400 && pack <= 700, "EmberRed & MossGreen booster March 2008 4-7 $ (Beckett), is " + pack);
        long box = CardSets.get("ex1").box().prices().at(LocalDate.of(2004, 2, 1));
        check(box >= 8_000 && box <= 8_500, "Garnet & Lapis display Feb. 2004 around 83 $ (Scrye #68), is " + box);
        helper.succeed();
    }

    /**
     * Unlimited price series of the card with the given number; an unknown number fails through
     * orElseThrow's NoSuchElementException rather than check.
     */
    private static PriceSeries card(String set, int number) {
        CardSet s = CardSets.get(set);
        check(s != null, set + " loaded");
        return s.cards().stream().filter(c -> c.number() == number).findFirst().orElseThrow()
                .prices(Variant.UNLIMITED);
    }

    /** gym2: Kartenpreise 2000 und Ladenpreise der versiegelten Ware. */
    @GameTest(template = TEMPLATE)
    public static void gymChallengeHas2000Prices(GameTestHelper helper) {
        CardSet set = CardSets.get("gym2");
        check(set != null, "gym2 loaded");
        LocalDate rel = set.release();
        // Card number 2 must exist, otherwise orElseThrow ends the test with an exception.
        CardData charizard = set.cards().stream().filter(c -> c.number() == 2).findFirst().orElseThrow();
        long unl = charizard.prices(Variant.UNLIMITED).at(rel);
        long first = charizard.prices(Variant.FIRST_EDITION).at(rel);
        long today = charizard.prices(Variant.UNLIMITED).at(LocalDate.of(2026, 9, 1));
        check(unl >= 1 && unl <= 4_000, "Cinder's Charzodon Unlimited in Oct. 2000 at most 40 $ (PoJo 18 $), is " + unl);
        check(first >= 1 && first <= 6_000, "1st Edition in Oct. 2000 below 60 $ (PoJo 22 $), is " + first);
        // The current value must exceed ten times the release value, so a flat series fails.
        check(today > 10 * unl, "today far above 2000: " + today + " vs " + unl);
        // Exact equality: on release the booster must sit at the shelf price of 329.
        check(set.boosterPrices().at(rel) == 329, "booster at the shelf price 3.29 $ on release");
        CardSet.Print firstEd = set.print(Variant.FIRST_EDITION);
        // The first-edition print must carry its own display series priced on the release day.
        check(firstEd.box() != null && firstEd.box().at(rel) > 0, "1st Edition display has a price from the release day");
        check(firstEd.booster().at(LocalDate.of(2001, 1, 15)) < 1_000, "1st Edition booster early 2001 below 10 $ (Beckett 5.50-6.50 $)");
        helper.succeed();
    }

    /** Fruehe Preise von base1, jp_gym1, jp_gym2, bb2000bc und bb2000tc2. */
    @GameTest(template = TEMPLATE)
    public static void restHaveEarlyPrices(GameTestHelper helper) {
        CardSet base = CardSets.get("base1");
        check(base != null, "base1 loaded");
        long plus = base.card(84).prices(Variant.UNLIMITED).at(LocalDate.of(2000, 8, 15));
        check(plus >= 1 && plus <= 200, "PlusPower Unlimited Aug. 2000 at most 2 $ (PoJo 0.75 $, Beckett 1-2 $), is " + plus);
        long oak = base.card(88).prices(Variant.UNLIMITED).at(LocalDate.of(1999, 12, 15));
        check(oak >= 1 && oak <= 300, "Professor Maple Unlimited Dec. 1999 (trade cap) at most 3 $ (Beckett), is " + oak);
        long water = base.card(102).prices(Variant.UNLIMITED).at(LocalDate.of(2000, 6, 15));
        check(water >= 1 && water <= 30, "Water Energy 2000 (trade cap) at most 30 cents, not the 2015 price, is " + water);
        long machamp = base.card(8).prices(Variant.UNLIMITED).at(LocalDate.of(2000, 8, 15));
        check(machamp >= 150 && machamp <= 400, "Flexquad Unlimited 2000 derived from PoJo 1st Ed. 9 $ (about 3 $), is " + machamp);
        CardSet jp = CardSets.get("jp_gym1");
        check(jp != null, "jp_gym1 loaded");
        // Two booster readings of the same set, one at the early reference and one a decade later,
        // bound the early price and keep the later one from being backdated.
        long pack2000 = jp.boosterPrices().at(LocalDate.of(2000, 8, 15));
        long pack2010 = jp.boosterPrices().at(LocalDate.of(2010, 1, 1));
        long box2000 = jp.box().prices().at(LocalDate.of(2000, 12, 1));
        check(pack2000 >= 500 && pack2000 <= 1_000, "Leaders' Stadium pack Aug. 2000 5-10 $ (Beckett 6-8 $), is " + pack2000);
        check(pack2010 <= 1_000, "pack 2010 far below the 2025 PriceCharting price (Elite Fourum 2015: about 5 $), is " + pack2010);
        check(box2000 >= 25_000 && box2000 <= 35_000, "box Dec. 2000 250-350 $ (Beckett 280-350 $), is " + box2000);
        CardSet jp2 = CardSets.get("jp_gym2");
        check(jp2 != null, "jp_gym2 loaded");
        long pack2 = jp2.boosterPrices().at(LocalDate.of(2000, 8, 15));
        long box2 = jp2.box().prices().at(LocalDate.of(2000, 12, 1));
        // A reading between the two later points checks the interpolated middle of the display
        // curve.
        long box2015 = jp2.box().prices().at(LocalDate.of(2015, 5, 1));
        check(pack2 >= 500 && pack2 <= 1_000, "Challenge from the Darkness pack Aug. 2000 5-10 $ (Beckett 7-10 $), is " + pack2);
        check(box2 >= 25_000 && box2 <= 35_000, "box Dec. 2000 250-350 $ (Beckett), is " + box2);
        check(box2015 >= 30_000 && box2015 <= 40_000, "box 2015 300-400 $ (Elite Fourum), not the 2023 price, is " + box2015);
        long star = jp2.card(74).prices(Variant.UNLIMITED).at(LocalDate.of(2002, 7, 1));
        check(star >= 500 && star <= 3_000, "#74 (white star) 2002 near Beckett/PoJo 2001 (10-20 $), is " + star);
        CardSet bc = CardSets.get("bb2000bc");
        check(bc != null, "bb2000bc loaded");
        long boxRelease = bc.box().prices().at(bc.release());
        long box2002 = bc.box().prices().at(LocalDate.of(2002, 7, 1));
        // The display must fall after the shop period instead of staying on the release price.
        check(box2002 < boxRelease, "2000 Archer Chrome box falls after the shop period (brand curve), " + box2002);
        long vlad = bc.card(1).prices(Variant.UNLIMITED).at(LocalDate.of(2002, 7, 1));
        long vlad2005 = bc.card(1).prices(Variant.UNLIMITED).at(LocalDate.of(2005, 7, 1));
        // The base card must also decline over the same span, matching the display curve.
        check(vlad2005 < vlad, "base card follows the box curve down after the shop period: " + vlad + " -> " + vlad2005);
        CardSet tc2 = CardSets.get("bb2000tc2");
        check(tc2 != null, "bb2000tc2 loaded");
        var clark = tc2.card(287);
        // The later value must be below the release value, so the series is not flat.
        check(clark.prices(Variant.UNLIMITED).at(LocalDate.of(2008, 6, 1))
                        < clark.prices(Variant.UNLIMITED).at(tc2.release()),
                "#287 Tory Clarkwell not flat on a floor until 2019");
        helper.succeed();
    }
}
