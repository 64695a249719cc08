/*
 * Checks each loaded card set, its pack generator and every sealed product against a per-set JSON
 * resource of expected values. All but the promo test load that resource through soll() and walk
 * CardSets.ids() or CardSets.products(). A failed check() throws GameTestAssertException and ends
 * the test at the first mismatch, so reaching helper.succeed() means every check passed. The pack
 * test opens PACKS seeded packs per booster set and compares observed frequencies with expected
 * ones within a tolerance. The product test opens each product once with fixed seeds and compares
 * the counted contents with what its entries declare.
 */
package com.obnerel.tcgpacks.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.CoinItem;
import com.obnerel.tcgpacks.item.SealedProductItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Every set file against its Steckbrief ({@code /tcgpacks/steckbriefe.json},
 * written by gen_prices.py).
 *
 * <p>What it protects: the numbers of the set files - card counts, which cards
 * exist as Holo or Reverse, in which rarity and how many of them
 * come - and likewise the pack contents against the Steckbrief's probabilities
 * (20,000 packs per set). And what actually can end up in a pack.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SetPipelineGameTests {
    private static final String TEMPLATE = "gametest_platform";
    /** So many packs are opened per Booster set. */
    private static final int PACKS = 20_000;

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private SetPipelineGameTests() {}

    /**
     * Turns a false condition into GameTestAssertException, which fails the running game test with
     * the given message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Reads and parses the whole resource on every call; the result is a JsonObject keyed by set
     * id, and try-with-resources closes the stream.
     */
    private static JsonObject soll() {
        try (InputStream in = SetPipelineGameTests.class.getResourceAsStream("/tcgpacks/steckbriefe.json")) {
            // The stream is null when the resource is absent, so this fails with a readable
            // message before the parser gets a null reader.
            check(in != null, "/tcgpacks/steckbriefe.json missing (gen_prices.py writes it)");
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            // An I/O error while reading is rethrown as an assertion failure, so it fails the test
            // instead of escaping as a checked exception.
            throw new GameTestAssertException("steckbriefe.json: " + e);
        }
    }

    /**
     * Returns the entry for one set id, failing first if the resource has none, so later
     * getAsInt() calls never run on a missing object.
     */
    private static JsonObject soll(JsonObject all, String id) {
        check(all.has(id), id + ": no Steckbrief in steckbriefe.json - run gen_prices.py " + id);
        return all.getAsJsonObject(id);
    }

    /**
     * Per set, compares the card count, the "modern" and "ohneBooster" flags, card numbers,
     * prices, the prints of booster sets and the display against the resource entry.
     */
    @GameTest(template = TEMPLATE)
    public static void setFilesMatchTheirSteckbrief(GameTestHelper helper) {
        JsonObject all = soll();
        check(!CardSets.ids().isEmpty(), "set list read from /tcgpacks/sets.json");
        // A HashSet drops repeated ids, so a smaller size than the list means some set id appears
        // twice.
        check(new HashSet<>(CardSets.ids()).size() == CardSets.ids().size(), "no set twice in the list");
        for (String id : CardSets.ids()) {
            CardSet set = CardSets.get(id);
            check(set != null, id + " loaded");
            JsonObject s = soll(all, id);
            check(set.cards().size() == s.get("karten").getAsInt(),
                    id + ": " + set.cards().size() + " cards, Steckbrief " + s.get("karten").getAsInt());
            check(set.modern() == s.get("modern").getAsBoolean(), id + ": modern");
            // "ohneBooster" is the inverse of hasBoosters(): true in the resource requires a set
            // without boosters.
            check(set.hasBoosters() == !s.get("ohneBooster").getAsBoolean(), id + ": boosters");
            Set<Integer> numbers = new HashSet<>();
            for (CardData c : set.cards()) {
                // Set.add returns false for a number already seen, so a repeated card number
                // within one set fails here.
                check(numbers.add(c.number()), id + " #" + c.number() + " twice");
                check(!c.prices().isEmpty(), id + " #" + c.number() + " has a price");
                for (Variant v : c.variants()) {
                    // Beyond a base price, each variant the card has needs a price list of its
                    // own.
                    check(!c.prices(v).isEmpty(), id + " #" + c.number() + " " + v.id() + " has a price");
                }
            }
            // The prints of a booster set must match the Steckbrief.
            Set<String> prints = new HashSet<>();
            // "drucke" is read for every set, booster or not, so each entry must contain the array
            // or the loop throws before any check.
            for (JsonElement e : s.getAsJsonArray("drucke")) {
                prints.add(e.getAsString());
            }
            if (set.hasBoosters()) {
                Set<String> got = new HashSet<>();
                for (Variant v : set.variants()) {
                    got.add(v.id());
                }
                // Set equality fails both on a variant the set has that the resource lacks and on
                // one the resource lists that the set lacks.
                check(got.equals(prints), id + ": prints " + got + ", Steckbrief " + prints);
                check(set.boosterPrices().at(set.release()) > 0, id + ": a booster price on release day");
            }
            // The Display.
            if (s.get("display").isJsonNull()) {
                // A JSON null "display" means the set must have no box, and continue skips the box
                // comparison.
                check(set.box() == null, id + ": no display in the Steckbrief");
                continue;
            }
            JsonObject d = s.getAsJsonObject("display");
            // The box must exist and match both "packs" and "holos"; the message prints the whole
            // expected object.
            check(set.box() != null && set.box().packs() == d.get("packs").getAsInt()
                    && set.box().holos() == d.get("holos").getAsInt(), id + ": display " + d);
        }
        // Only reached after every set passed every check above.
        helper.succeed();
    }

    /**
     * For sets that declare exclusions, checks that exactly the cards not excluded by rarity or by
     * number have a Reverse Holo.
     */
    @GameTest(template = TEMPLATE)
    public static void reverseRuleOfTheSteckbrief(GameTestHelper helper) {
        JsonObject all = soll();
        for (String id : CardSets.ids()) {
            JsonObject s = soll(all, id);
            // Sets without "reverseAusser" are not checked here at all.
            if (!s.has("reverseAusser")) {
                continue;
            }
            Set<String> rarities = new HashSet<>();
            for (JsonElement e : s.getAsJsonArray("reverseAusser")) {
                rarities.add(e.getAsString());
            }
            Set<Integer> numbers = new HashSet<>();
            // A set with "reverseAusser" must also carry "reverseAusserNr", even if empty, or this
            // loop throws.
            for (JsonElement e : s.getAsJsonArray("reverseAusserNr")) {
                numbers.add(e.getAsInt());
            }
            int with = 0;
            for (CardData c : CardSets.get(id).cards()) {
                // Example: with "reverseAusser" holding a rarity key and "reverseAusserNr" holding
                // 12, a card of another rarity numbered 5 must have REVERSE, while card 12 or any
                // card of that rarity must not.
                boolean want = !rarities.contains(c.rarity().key()) && !numbers.contains(c.number());
                check(c.has(Variant.REVERSE) == want, id + " #" + c.number() + " ("
                        + c.rarity().key() + "): Reverse Holo " + (want ? "missing" : "must not exist"));
                with += want ? 1 : 0;
            }
            // Fails a set whose exclusions leave no card at all with a Reverse Holo.
            check(with > 0, id + ": reverseDruck gives no card a Reverse Holo");
        }
        helper.succeed();
    }

    /**
     * Opens PACKS packs for every booster set, so the test gets 1200 ticks before it times out.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 1200)
    public static void packsFollowTheSteckbrief(GameTestHelper helper) {
        JsonObject all = soll();
        for (String id : CardSets.ids()) {
            CardSet set = CardSets.get(id);
            JsonObject s = soll(all, id);
            if (!set.hasBoosters()) {
                continue;
            }
            // The "pack" object holds "karten" (cards per pack), "je" (expected count per pack by
            // key) and "treffer" (share of packs containing a rarity).
            JsonObject pack = s.getAsJsonObject("pack");
            // Cards per pack.
            int size = pack.get("karten").getAsInt();
            Map<String, Integer> count = new HashMap<>();
            Map<String, Integer> packsWith = new HashMap<>();
            // Seeding from the set id keeps each set's run repeatable, so a failure reproduces
            // with the same draws.
            RandomSource random = RandomSource.create(id.hashCode());
            for (int n = 0; n < PACKS; n++) {
                // Each pack gets its own generator seeded from the set's sequence, so pack n
                // depends only on the set id and n.
                List<CardSet.Pull> pulls = set.openPack(RandomSource.create(random.nextLong()));
                check(pulls.size() == size, id + ": pack of " + pulls.size() + ", Steckbrief " + size);
                Set<String> hits = new HashSet<>();
                for (CardSet.Pull p : pulls) {
                    // Key is the rarity key, with "/" and the variant id appended for variant
                    // pulls; a reverse pull of rarity key r is counted as "r/reverse".
                    String key = p.card().rarity().key()
                            + (p.variant() == null ? "" : "/" + p.variant().id());
                    count.merge(key, 1, Integer::sum);
                    if (p.variant() == null) {
                        // Only plain pulls feed "treffer", and the set keeps a rarity once per
                        // pack however often it appears.
                        hits.add(p.card().rarity().key());
                    }
                    // A drawn variant must exist on the card.
                    if (p.variant() != null) {
                        check(p.card().has(p.variant()),
                                id + " #" + p.card().number() + " drawn as " + p.variant().id());
                    }
                }
                for (String h : hits) {
                    // Adds one per pack containing the rarity, so packsWith/PACKS is the share of
                    // packs with at least one.
                    packsWith.merge(h, 1, Integer::sum);
                }
            }
            // No rarity and no Reverse Holo from nowhere.
            JsonObject je = pack.getAsJsonObject("je");
            // Any key drawn even once must appear in "je", so an unexpected rarity or variant
            // fails however rare.
            for (String k : count.keySet()) {
                check(je.has(k), id + ": " + k + " drawn, not in the Steckbrief");
            }
            // Probabilities per pack.
            for (Map.Entry<String, JsonElement> e : je.entrySet()) {
                double want = e.getValue().getAsDouble();
                // Average count of this key per pack; a key listed in "je" but never drawn counts
                // as 0.
                double got = count.getOrDefault(e.getKey(), 0) / (double) PACKS;
                // Example: want 0.5 gives 4.5 * sqrt(0.5 / 20000) + 0.002 = 4.5 * 0.005 + 0.002 =
                // 0.0245, so any average from 0.4755 to 0.5245 passes.
                double tolerance = 4.5 * Math.sqrt(want / PACKS) + 0.002;
                check(Math.abs(got - want) <= tolerance,
                        id + ": " + e.getKey() + " " + got + " a pack, Steckbrief " + want);
            }
            // Probability that it is in the pack at all.
            for (Map.Entry<String, JsonElement> e : pack.getAsJsonObject("treffer").entrySet()) {
                double want = e.getValue().getAsDouble();
                double got = packsWith.getOrDefault(e.getKey(), 0) / (double) PACKS;
                // Binomial spread for a share: want 0.5 gives 4.5 * sqrt(0.25 / 20000) + 0.003 ≈
                // 0.0159 + 0.003 ≈ 0.0189.
                double tolerance = 4.5 * Math.sqrt(want * (1 - want) / PACKS) + 0.003;
                check(Math.abs(got - want) <= tolerance,
                        id + ": " + e.getKey() + " in " + got + " of the packs, Steckbrief " + want);
            }
        }
        helper.succeed();
    }

    /**
     * Checks that every card of every set can be obtained somewhere: from a display, from sellers,
     * from a pack slot, or from a product.
     */
    @GameTest(template = TEMPLATE)
    public static void everyCardCanBeHad(GameTestHelper helper) {
        JsonObject all = soll();
        Set<String> inProducts = new HashSet<>();
        for (SealedProduct p : CardSets.products()) {
            for (SealedProduct.CardEntry c : p.cards()) {
                // Keys are "set#number", the same form the branches below build for lookups.
                inProducts.add(c.set() + "#" + c.number());
            }
        }
        for (String id : CardSets.ids()) {
            CardSet set = CardSets.get(id);
            JsonObject s = soll(all, id);
            Set<Integer> notInPacks = new HashSet<>();
            for (JsonElement e : s.getAsJsonArray("nichtImBooster")) {
                notInPacks.add(e.getAsInt());
            }
            // Which rarities the pack can draw at all - with the variant appended where a slot option has one.
            Set<String> drawn = new HashSet<>();
            for (CardSet.Slot slot : set.slots()) {
                // Weighted slots contribute each option with positive weight; options of weight 0
                // are left out because they are never drawn.
                if (slot.weighted()) {
                    for (CardSet.Option o : slot.pool()) {
                        if (o.weight() > 0) {
                            drawn.add(o.rarity().key()
                                    + (o.variant() == null ? "" : "/" + o.variant().id()));
                        }
                    }
                } else {
                    // A fixed-rarity slot draws its rarity, and a RARE slot with holoChance above
                    // 0 can also yield RARE_HOLO.
                    drawn.add(slot.rarity().key());
                    if (slot.rarity() == Rarity.RARE && slot.holoChance() > 0) {
                        drawn.add(Rarity.RARE_HOLO.key());
                    }
                }
            }
            // The branches are tried in order and only the first that matches applies, so a box
            // topper is never checked against the pack slots.
            for (CardData c : set.cards()) {
                String where = id + " #" + c.number() + " (" + c.rarity().key() + ")";
                // Box topper: is in no pack - comes with the display as a card.
                boolean topper = set.box() != null && set.box().toppers().contains(c.number());
                if (topper) {
                    // Every topper number must resolve to a card through topperCards(set), or the
                    // sizes differ.
                    check(set.box().topperCards(set).size() == set.box().toppers().size(),
                            where + " topper as a card");
                    // A topper must also be listed in "nichtImBooster", or it would be expected
                    // from pack slots too.
                    check(notInPacks.contains(c.number()), where + " is a box topper but drawn in packs");
                } else if (set.antique()) {
                    // Old set: has a price and comes only from sellers.
                    check(!c.prices().isEmpty() && !set.inShops() && s.has("antik"),
                            where + " antique: price, sellers only");
                } else if (!set.hasBoosters()
                        && s.has("nurEinzeln") && s.get("nurEinzeln").getAsBoolean()
                        && !inProducts.contains(id + "#" + c.number())) {
                    // Buyable cards only from sellers, need a price.
                    check(!c.prices().isEmpty() && set.inShops(), where + " comes only from sellers: needs a price");
                } else if (set.hasBoosters() && !notInPacks.contains(c.number())) {
                    // && binds tighter than ||: the card passes if a slot draws its rarity, if a
                    // product lists it, or if it has a Reverse Holo and a slot draws
                    // "rarity/reverse".
                    check(drawn.contains(c.rarity().key()) || inProducts.contains(id + "#" + c.number())
                            || c.has(Variant.REVERSE) && drawn.contains(c.rarity().key() + "/reverse"),
                            where + ": no slot draws it");
                    // And a Reverse Holo additionally in the Reverse lists, if it has one.
                    if (c.has(Variant.REVERSE)) {
                        // A card with a Reverse Holo needs a reverse slot for its rarity even when
                        // its plain print is already drawable.
                        check(drawn.contains(c.rarity().key() + "/reverse"),
                                where + ": no slot draws its Reverse Holo");
                    }
                } else {
                    // Outside the boosters: must stand in a product.
                    check(inProducts.contains(id + "#" + c.number()), where + " is in no pack and no product");
                }
            }
        }
        helper.succeed();
    }

    /**
     * Builds the expected contents of each product as counts under prefixed keys, opens the
     * product, books each resulting stack under the same keys and requires both maps to be equal.
     */
    @GameTest(template = TEMPLATE)
    public static void productsAreExactlyTheirContents(GameTestHelper helper) {
        JsonObject all = soll();
        // Incremented twice per product, so each product's stack and its opening use distinct,
        // repeatable seeds.
        long seed = 1;
        for (SealedProduct p : CardSets.products()) {
            Map<String, Integer> want = new HashMap<>();
            for (SealedProduct.BoosterEntry b : p.boosters()) {
                check(CardSets.get(b.set()) != null && CardSets.get(b.set()).has(b.variant()),
                        p.id() + ": booster " + b.set() + " " + b.variant().id() + " exists");
                // Prefixes keep kinds apart: "B" fixed boosters, "D" displays, "C" named cards,
                // "coin", "P" nested products, "R" free draws, "B?" random boosters, "I" items.
                want.merge("B " + b.set() + " " + b.variant().id(), b.count(), Integer::sum);
            }
            for (SealedProduct.BoxEntry b : p.boxes()) {
                check(CardSets.get(b.set()) != null && CardSets.get(b.set()).has(b.variant()),
                        p.id() + ": display " + b.set() + " " + b.variant().id() + " exists");
                want.merge("D " + b.set() + " " + b.variant().id(), b.count(), Integer::sum);
            }
            for (SealedProduct.CardEntry c : p.cards()) {
                CardData card = CardSets.card(c.set(), c.number());
                check(card != null, p.id() + ": card " + c.set() + " #" + c.number() + " exists");
                // UNLIMITED is accepted without card.has(), while any other variant must exist on
                // the card.
                check(c.variant() == Variant.UNLIMITED || card.has(c.variant()),
                        p.id() + ": " + c.set() + " #" + c.number() + " as " + c.variant().id());
                want.merge("C " + c.set() + "#" + c.number() + " " + c.variant().id(), c.count(), Integer::sum);
            }
            if (p.coins() > 0) {
                want.merge("coin", p.coins(), Integer::sum);
            }
            for (SealedProduct.ProductEntry e : p.products()) {
                for (String id : e.ids()) {
                    check(CardSets.product(id) != null, p.id() + ": product " + id + " exists");
                }
                // One entry may list several product ids; the joined ids form one key, so the
                // count covers whichever of them is opened.
                want.merge("P " + String.join("|", e.ids()), e.count(), Integer::sum);
            }
            // Sets drawn from by slot - their free draws are booked as "slot", not by rarity.
            Set<String> slotSets = new HashSet<>();
            for (SealedProduct.DrawEntry d : p.draws()) {
                if (d.bySlot()) {
                    slotSets.add(d.set());
                }
                // Draws by slot are keyed "slot"; other draws are keyed by rarity, matching how
                // drawn cards are booked below.
                want.merge("R " + d.set() + " " + (d.bySlot() ? "slot" : d.rarity().key()), d.count(), Integer::sum);
            }
            for (int i = 0; i < p.randomBoosters().size(); i++) {
                check(!p.randomPool(p.randomBoosters().get(i)).isEmpty(),
                        p.id() + ": random boosters have a set to come from");
                // Random boosters are keyed by their position in randomBoosters(), since the set
                // they come from varies.
                want.merge("B? " + i, p.randomBoosters().get(i).count(), Integer::sum);
            }
            for (SealedProduct.ItemEntry e : p.items()) {
                check(SealedProductItem.itemOf(e) != null, p.id() + ": item " + e.item() + " exists");
                want.merge("I " + e.item(), e.count(), Integer::sum);
            }
            // The product is built as a stack first, then opened with the next seed.
            ItemStack stack = SealedProductItem.stack(p, RandomSource.create(seed++));
            Map<String, Integer> got = new HashMap<>();
            for (ItemStack s : SealedProductItem.contents(stack, RandomSource.create(seed++))) {
                if (BoosterPackItem.setOf(s) != null) {
                    String key = "B " + BoosterPackItem.setOf(s).id() + " " + BoosterPackItem.variantOf(s).id();
                    // Once the fixed boosters are used up, a booster is booked as a random booster it fits.
                    if (want.getOrDefault(key, 0) - got.getOrDefault(key, 0) <= 0) {
                        for (int i = 0; i < p.randomBoosters().size(); i++) {
                            var r = p.randomBoosters().get(i);
                            if (r.variant() == BoosterPackItem.variantOf(s)
                                    && p.randomPool(r).contains(BoosterPackItem.setOf(s))) {
                                key = "B? " + i;
                                break;
                            }
                        }
                    }
                    got.merge(key, s.getCount(), Integer::sum);
                } else if (BoosterBoxItem.setOf(s) != null) {
                    got.merge("D " + BoosterBoxItem.setOf(s).id() + " "
                            + BoosterPackItem.variantOf(s).id(), s.getCount(), Integer::sum);
                } else if (CardItem.refOf(s) != null) {
                    CardRef r = CardItem.refOf(s);
                    String key = "C " + r.set() + "#" + r.number() + " " + CardItem.variantOf(s).id();
                    // Named cards are booked first, up to their count.
                    int fixed = Math.max(0, want.getOrDefault(key, 0) - got.getOrDefault(key, 0));
                    int n = Math.min(fixed, s.getCount());
                    if (n > 0) {
                        got.merge(key, n, Integer::sum);
                    }
                    // The rest are free draws: booked as "slot" for sets drawn by slot, by rarity otherwise.
                    if (s.getCount() > n) {
                        // The free-draw key depends on whether any draw entry for that set is by
                        // slot, matching the keys built for draws.
                        got.merge("R " + r.set() + " " + (slotSets.contains(r.set()) ? "slot"
                                : CardSets.card(r.set(), r.number()).rarity().key()), s.getCount() - n, Integer::sum);
                    }
                } else if (s.getItem() instanceof CoinItem) {
                    got.merge("coin", s.getCount(), Integer::sum);
                } else if (SealedProductItem.productOf(s) != null) {
                    // A nested product is booked under the entry that lists its id.
                    String id = SealedProductItem.productOf(s).id();
                    // A nested product is booked under the first entry whose ids contain it;
                    // otherwise it gets an "other product" key that is never in want, so the
                    // comparison fails.
                    String key = p.products().stream()
                            .filter(entry -> entry.ids().contains(id))
                            .findFirst()
                            .map(entry -> "P " + String.join("|", entry.ids()))
                            .orElse("other product " + id);
                    got.merge(key, s.getCount(), Integer::sum);
                } else if (p.items().stream().anyMatch(i -> i.item().equals(
                        BuiltInRegistries.ITEM.getKey(s.getItem()).toString()))) {
                    // Only items whose registry key string matches an item entry are booked as
                    // "I".
                    got.merge("I " + BuiltInRegistries.ITEM.getKey(s.getItem()), s.getCount(), Integer::sum);
                } else {
                    // Anything unrecognised gets a key that want never holds, so it makes the test
                    // fail.
                    got.merge("other " + s, s.getCount(), Integer::sum);
                }
            }
            // Map equality needs the same keys and the same counts, so both missing and extra
            // contents fail.
            check(got.equals(want), p.id() + " opens to " + got + ", should be " + want);
        }
        // Standard products as by the Steckbrief.
        for (String id : CardSets.ids()) {
            // Each "produkte" entry gives the product's "id", its "art", its "booster" count and
            // "promos" as [set, number, count] arrays.
            for (JsonElement e : soll(all, id).getAsJsonArray("produkte")) {
                JsonObject sp = e.getAsJsonObject();
                SealedProduct p = CardSets.product(sp.get("id").getAsString());
                check(p != null && p.set().id().equals(id),
                        id + ": standard product " + sp.get("id").getAsString());
                check(p.kind().equals(sp.get("art").getAsString()), p.id() + ": kind " + p.kind());
                check(p.boosterCount() == sp.get("booster").getAsInt(),
                        p.id() + ": " + p.boosterCount() + " boosters");
                for (JsonElement pe : sp.getAsJsonArray("promos")) {
                    String set = pe.getAsJsonArray().get(0).getAsString();
                    int number = pe.getAsJsonArray().get(1).getAsInt();
                    int n = pe.getAsJsonArray().get(2).getAsInt();
                    // Counts of all card entries for that set and number are summed, whatever
                    // their variant.
                    int have = p.cards().stream()
                            .filter(c -> c.set().equals(set) && c.number() == number)
                            .mapToInt(SealedProduct.CardEntry::count).sum();
                    check(have == n, p.id() + ": promo " + set + " #" + number + " x" + have + ", Steckbrief x" + n);
                }
            }
        }
        helper.succeed();
    }

    // --- Promos ---

    @GameTest(template = TEMPLATE)
    public static void promosBelongToTheirSet(GameTestHelper helper) {
        // Cards of booster-less sets in products of other sets: card key to the sets of those products.
        Map<String, Set<String>> ownersOf = new HashMap<>();
        // Maps each "set#number" of a card from a booster-less set, listed in a product of another
        // set, to the ids of the sets whose products list it.
        for (SealedProduct p : CardSets.products()) {
            for (SealedProduct.CardEntry c : p.cards()) {
                CardSet from = CardSets.get(c.set());
                // A card in a product of its own set, or from an unknown or booster set, is not
                // recorded.
                if (from != null && !from.hasBoosters() && !p.set().id().equals(c.set())) {
                    ownersOf.computeIfAbsent(c.set() + "#" + c.number(), k -> new HashSet<>()).add(p.set().id());
                }
            }
        }
        for (String id : CardSets.ids()) {
            CardSet set = CardSets.get(id);
            // Only cards of booster-less sets can appear in ownersOf, so booster sets are skipped.
            if (set.hasBoosters()) {
                continue;
            }
            for (CardData c : set.cards()) {
                Set<String> owners = ownersOf.get(id + "#" + c.number());
                // Cards never listed in another set's product are not checked.
                if (owners == null) {
                    continue;
                }
                String owner = c.belongsTo();
                // The card's belongsTo() must name one of the sets whose products list it; a null
                // owner fails here before promosOf is called.
                check(owner != null && owners.contains(owner),
                        id + " #" + c.number() + " belongs to " + owner + ", products of " + owners);
                // That owning set's promo list must also contain the card itself.
                check(CardSets.promosOf(owner).contains(c),
                        id + " #" + c.number() + " listed as promo of " + owner);
            }
        }
        // Reached only after every recorded card passed both checks.
        helper.succeed();
    }

}
