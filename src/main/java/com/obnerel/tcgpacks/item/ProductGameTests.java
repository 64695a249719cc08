/*
 * Game tests for sealed card products. They check that the loaded product data is consistent, that
 * goods fit only on suitable store fixtures, and that opening a product hands over exactly its
 * listed contents with stable booster seeds. Further tests cover cases, the starter gift box,
 * theme decks, right-click opening, date-based prices, the sealed shelf and saving the price list.
 * Each test is a separate static method that reads the shared set data through CardSets and calls
 * the check helper, which throws on the first failed condition. A test passes only when it reaches
 * helper.succeed() at its end.
 */
package com.obnerel.tcgpacks.item;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Fixture;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.SealedShelfGameTests;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfFit;
import com.obnerel.tcgpacks.store.StorePrices;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Sealed products: data checks → contents → item behaviour → shelf → prices. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ProductGameTests {
    private ProductGameTests() {
    }

    /**
     * Name of the structure template the tests are built in.
     */
    private static final String TEMPLATE = "gametest_platform";

    /**
     * Throwing GameTestAssertException fails the running test and shows the message. A true
     * condition does nothing, so a test continues until its next check or until helper.succeed().
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Fails the test with "product <id> loaded" when the lookup returns null, so callers can use
     * the result without their own null check.
     */
    private static SealedProduct product(String id) {
        SealedProduct p = CardSets.product(id);
        check(p != null, "product " + id + " loaded");
        return p;
    }

    /** Folds a content list into card → total count (other items are ignored). */
    private static Map<CardRef, Integer> cards(List<ItemStack> stacks) {
        // Stacks of the same CardRef are summed: stacks of 3 and 2 of one card give 5. Stacks for
        // which CardItem.refOf returns null are skipped.
        Map<CardRef, Integer> out = new HashMap<>();
        for (ItemStack s : stacks) {
            CardRef ref = CardItem.refOf(s);
            if (ref != null) {
                out.merge(ref, s.getCount(), Integer::sum);
            }
        }
        return out;
    }

    // ── The data ────────────────────────────────────────────────

    @GameTest(template = "gametest_platform")
    public static void productDataIsComplete(GameTestHelper helper) {
        // Lower bounds only, so adding products to either set keeps this check passing.
        check(CardSets.get("base1").products().size() >= 10, "First Tide products: " + CardSets.get("base1").products().size());
        check(CardSets.get("base2").products().size() >= 3, "Wildwood products: " + CardSets.get("base2").products().size());
        // Set.add returns false for an id already in the set, so the second product with a
        // repeated id fails the check below.
        Set<String> ids = new java.util.HashSet<>();
        for (SealedProduct p : CardSets.products()) {
            check(ids.add(p.id()), "id twice: " + p.id());
            // Ids may hold only lowercase letters, digits and underscores: "base1_theme_zap"
            // passes, while an uppercase letter or a hyphen fails.
            check(p.id().matches("[a-z0-9_]+"), "id " + p.id());
            // Every product has a price from its first day on.
            check(Market.productPrice(p.from(), p) > 0, p.id() + " has a price on its first day");
            // Everything points at something that exists.
            for (SealedProduct.BoxEntry b : p.boxes()) {
                // The && short-circuits, so has(...) is never called on a null set. A missing set
                // and a missing variant both fail with the same message.
                check(CardSets.get(b.set()) != null && CardSets.get(b.set()).has(b.variant()),
                    p.id() + ": display " + b.set() + " " + b.variant().id());
            }
            for (SealedProduct.CardEntry c : p.cards()) {
                // The next check calls CardSets.card again without a null test. It is reached only
                // when this one passes, because check throws on failure.
                check(CardSets.card(c.set(), c.number()) != null,
                    p.id() + ": card " + c.set() + " #" + c.number());
                check(CardSets.card(c.set(), c.number()).has(c.variant()),
                    p.id() + ": #" + c.number() + " in " + c.variant().id());
            }
            for (SealedProduct.BoosterEntry b : p.boosters()) {
                check(CardSets.get(b.set()) != null && CardSets.get(b.set()).has(b.variant()),
                    p.id() + ": booster " + b.set() + " " + b.variant().id());
            }
            for (SealedProduct.ProductEntry e : p.products()) {
                for (String id : e.ids()) {
                    // The inner id must resolve to a loaded product, and a product may not list
                    // its own id as an inner product.
                    check(CardSets.product(id) != null && !id.equals(p.id()), p.id() + ": inner product " + id);
                }
            }
            // Applies only to products that have an MSRP and an end of sale. For these, the price
            // on the first day must equal the MSRP exactly, not just come close to it.
            if (p.msrp() > 0 && p.until() != null) {
                check(p.prices().at(p.from()) == p.msrp(), p.id() + " costs its MSRP on its first day");
            }
        }
        helper.succeed();
    }

    /** Boosters, displays, theme decks and blisters only sit where they fit. */
    @GameTest(template = "gametest_platform")
    public static void goodsOnlyWhereTheyFit(GameTestHelper helper) {
        // A booster is a Product built from set and variant, while the other goods wrap a
        // SealedProduct through Product.of.
        Product booster = new Product("base1", Variant.UNLIMITED);
        Product etb = Product.of(CardSets.product("sv3pt5_etb"));
        Product upc = Product.of(CardSets.product("sv3pt5_ultra_premium_collection"));
        Product premium = Product.of(CardSets.product("sv4pt5_premium_collection_magicatrix_ex"));
        // Every product in the set files has a size.
        for (CardSet s : CardSets.all()) {
            for (SealedProduct p : s.products()) {
                // All three dimensions must be positive, so a product missing any one of them
                // fails with its id.
                check(p.width() > 0 && p.height() > 0 && p.depth() > 0, "size in the set file: " + p.id());
            }
        }
        Product blister = Product.of(CardSets.product("base1_blister_unlimited"));
        Product deck = Product.of(CardSets.product("base1_theme_brushfire"));
        // fitsShelf is the booster shelf test, kept apart from fits(product, fixture,
        // compartment).
        check(ShelfFit.fitsShelf(booster), "a booster fits the booster shelf");
        check(!ShelfFit.fitsShelf(etb), "an ETB does not fit the booster shelf");
        Fixture sealed = Fixture.get("sealed_shelf");
        // Going by the messages, compartment 0 is the sealed shelf's top board. The ETB must fit
        // both 0 and 4, while the premium collection below must fit 4 but not 0.
        check(ShelfFit.fits(etb, sealed, 0) && ShelfFit.fits(etb, sealed, 4),
            "an ETB fits every board of the sealed shelf");
        check(ShelfFit.fits(premium, sealed, 4) && !ShelfFit.fits(premium, sealed, 0),
            "a premium collection only below the top");
        check(ShelfFit.fits(upc, Fixture.get("tall_shelf"), 0)
                && ShelfFit.fits(upc, Fixture.get("display_table"), 0),
            "the Ultra-Premium Collection fits the tall shelf and the table");
        Fixture wall = Fixture.get("blister_wall");
        // The booster is checked at hook 5 rather than 0, so a second position on the wall is
        // exercised.
        check(ShelfFit.fits(blister, wall, 0) && ShelfFit.fits(deck, wall, 0) && ShelfFit.fits(booster, wall, 5),
            "blisters, theme decks and boosters hang on the peg wall");
        check(!ShelfFit.fits(etb, wall, 0) && !ShelfFit.fits(Product.display("base1", Variant.UNLIMITED), wall, 0),
            "no ETB and no display on a hook");
        Fixture gondola = Fixture.get("gondola");
        // Going by the message, face(6) == 1 marks compartment 6 as the first on the back side.
        // Compartment 11, the last of the 12, must still take an ETB.
        check(gondola.compartments() == 12 && gondola.face(6) == 1
                && ShelfFit.fits(etb, gondola, 11),
            "the gondola: 12 compartments, the back side from 6, an ETB fits");
        // places reports how many units fit one compartment, and must be at least two on the
        // gondola. The sealed shelf's capacity instead stays at 8 for an ETB.
        check(ShelfFit.places(etb, gondola, 0) >= 2 && SealedShelfBlockEntity.capacity(etb) == 8,
            "fixtures take as many as fit, the sealed shelf keeps its 8");
        // The booster shelf takes no sealed products.
        BlockPos vitrine = BlockPos.ZERO.above();
        // Puts a booster shelf one block above the test origin. The cast below assumes this
        // block's entity is a ShelfBlockEntity.
        helper.setBlock(vitrine, ModBlocks.SHELF.get());
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(vitrine);
        // The ETB stack is sealed with its own random source, as every product stack in these
        // tests is.
        ItemStack box = SealedProductItem.stack(CardSets.product("sv3pt5_etb"), RandomSource.create(1));
        // Both the accepts test and an actual insert are checked. insert receives a copy, so any
        // shrinking inside it cannot change box, and the call must report 0 items taken.
        check(!shelf.accepts(box) && shelf.insert(box.copy()) == 0, "the booster shelf refuses an ETB");
        helper.succeed();
    }

    /** Opening hands over exactly the contents — booster seeds fixed, nothing withheld. */
    @GameTest(template = "gametest_platform")
    public static void openingGivesExactlyTheContents(GameTestHelper helper) {
        // Every loaded product is opened once. The stack is made with seed 42 and the contents
        // drawn with seed 1, and both seeds stay fixed so a failure can be reproduced.
        for (SealedProduct p : CardSets.products()) {
            ItemStack stack = SealedProductItem.stack(p, RandomSource.create(42));
            List<ItemStack> got = SealedProductItem.contents(stack, RandomSource.create(1));
            // Fixed cards: each at least as often as listed.
            Map<CardRef, Integer> want = new HashMap<>();
            for (SealedProduct.CardEntry c : p.cards()) {
                // Fixed card entries are keyed by set, number and variant id, and repeated entries
                // for the same card add up.
                want.merge(new CardRef(c.set(), c.number(), c.variant().id()), c.count(), Integer::sum);
            }
            Map<CardRef, Integer> all = cards(got);
            // Cards beyond the fixed ones are the drawn ones, counted by set and slot or rarity.
            Set<String> slotSets = new java.util.HashSet<>();
            for (SealedProduct.DrawEntry d : p.draws()) {
                if (d.bySlot()) {
                    slotSets.add(d.set());
                }
            }
            Map<String, Integer> drawn = new HashMap<>();
            for (var e : all.entrySet()) {
                // Surplus over the fixed count is treated as drawn. If 2 copies are fixed and 3
                // come out, 1 is drawn; a negative surplus means a fixed copy is missing.
                int extra = e.getValue() - want.getOrDefault(e.getKey(), 0);
                check(extra >= 0, p.id() + ": fixed card missing " + e.getKey());
                if (extra > 0) {
                    CardData c = CardSets.card(e.getKey().set(), e.getKey().number());
                    // Bucket keys look like "base1/slot" or "base1/" followed by the card's rarity
                    // key, matching the keys built from the draw entries below.
                    drawn.merge(e.getKey().set() + "/"
                        + (slotSets.contains(e.getKey().set()) ? "slot" : c.rarity().key()), extra, Integer::sum);
                }
            }
            // Fixed cards that never came out are absent from all, so the surplus loop above never
            // reaches them; this loop catches them.
            for (CardRef r : want.keySet()) {
                check(all.getOrDefault(r, 0) >= want.get(r), p.id() + ": cards " + all + " instead of " + want);
            }
            Map<String, Integer> wantDrawn = new HashMap<>();
            for (SealedProduct.DrawEntry d : p.draws()) {
                // Expected buckets are built in the same way from the draw entries. Comparing
                // whole maps fails on a wrong count and also on any extra or missing bucket.
                wantDrawn.merge(d.set() + "/" + (d.bySlot() ? "slot" : d.rarity().key()), d.count(), Integer::sum);
            }
            check(drawn.equals(wantDrawn), p.id() + ": random cards " + drawn + " instead of " + wantDrawn);
            // Boosters: counted by set and variant.
            Map<String, Integer> boosters = new HashMap<>();
            Map<String, Integer> wantBoosters = new HashMap<>();
            for (SealedProduct.BoosterEntry b : p.boosters()) {
                wantBoosters.merge(b.set() + "/" + b.variant().id(), b.count(), Integer::sum);
            }
            // Random boosters are counted in a bucket `?<index>` per entry.
            for (int i = 0; i < p.randomBoosters().size(); i++) {
                // Each random booster entry gets a bucket "?<index>". The opened packs are sorted
                // into these buckets further down.
                wantBoosters.merge("?" + i, p.randomBoosters().get(i).count(), Integer::sum);
            }
            // Displays: counted by set and variant.
            Map<String, Integer> boxes = new HashMap<>();
            Map<String, Integer> wantBoxes = new HashMap<>();
            for (SealedProduct.BoxEntry b : p.boxes()) {
                wantBoxes.merge(b.set() + "/" + b.variant().id(), b.count(), Integer::sum);
            }
            int coins = 0;
            Map<String, Integer> items = new HashMap<>();
            Map<String, Integer> wantItems = new HashMap<>();
            for (SealedProduct.ItemEntry e : p.items()) {
                check(SealedProductItem.itemOf(e) != null, p.id() + ": item " + e.item() + " exists");
                wantItems.merge(e.item(), e.count(), Integer::sum);
            }
            // One counter per inner product entry holds how many products that entry still
            // expects. Each found inner product takes one from the first matching counter, and
            // every counter must end at 0.
            int[] productsLeft = p.products().stream().mapToInt(SealedProduct.ProductEntry::count).toArray();
            for (ItemStack s : got) {
                // Displays are checked before boosters and leave the loop with continue, so a
                // stack counted as a display is never counted again as a booster.
                CardSet set = BoosterPackItem.setOf(s);
                if (BoosterBoxItem.setOf(s) != null) {
                    // Each display must come as a single stack that carries a booster seed and is
                    // not opened.
                    check(s.getCount() == 1 && s.has(ModComponents.BOOSTER_SEED.get())
                            && !BoosterBoxItem.isOpened(s),
                        p.id() + ": display sealed with a seed");
                    boxes.merge(BoosterBoxItem.setOf(s).id() + "/" + BoosterPackItem.variantOf(s).id(), 1, Integer::sum);
                    continue;
                }
                if (set != null) {
                    check(s.getCount() == 1 && s.has(ModComponents.BOOSTER_SEED.get()),
                        p.id() + ": booster sealed with a seed");
                    String key = set.id() + "/" + BoosterPackItem.variantOf(s).id();
                    // When the fixed count for this set and variant is already met, the pack is
                    // moved to the first random entry with the same variant whose pool contains
                    // its set. With 2 fixed "base1/…" packs and random entry 0, a third such pack
                    // counts as "?0". With no matching entry the key stays, and the final
                    // comparison fails.
                    if (wantBoosters.getOrDefault(key, 0) - boosters.getOrDefault(key, 0) <= 0) {
                        // The surplus comes out of the random draw: the entry that wants this variant.
                        for (int i = 0; i < p.randomBoosters().size(); i++) {
                            SealedProduct.RandomBoosterEntry r = p.randomBoosters().get(i);
                            if (r.variant() == BoosterPackItem.variantOf(s) && p.randomPool(r).contains(set)) {
                                key = "?" + i;
                                break;
                            }
                        }
                    }
                    boosters.merge(key, 1, Integer::sum);
                } else if (s.getItem() instanceof CoinItem) {
                    // The coin's design component must be one of the product's coin designs, and
                    // coins are counted across stacks.
                    check(p.coinDesigns().contains(s.get(ModComponents.COIN.get())), p.id() + ": coin design");
                    coins += s.getCount();
                } else if (SealedProductItem.productOf(s) != null) {
                    String id = SealedProductItem.productOf(s).id();
                    int e;
                    // Linear search for the first entry that still has room and lists this id. If
                    // nothing matches, e ends at the array length, which the next check rejects.
                    for (e = 0; e < productsLeft.length
                            && (productsLeft[e] <= 0 || !p.products().get(e).ids().contains(id)); e++) {
                        // find the slot
                    }
                    // Each inner product must come as a single stack.
                    check(e < productsLeft.length && s.getCount() == 1, p.id() + ": unexpected product " + id);
                    productsLeft[e]--;
                } else if (wantItems.containsKey(BuiltInRegistries.ITEM.getKey(s.getItem()).toString())) {
                    items.merge(BuiltInRegistries.ITEM.getKey(s.getItem()).toString(), s.getCount(), Integer::sum);
                } else {
                    // Anything else must be a card, since cards were already counted through
                    // cards(got) above.
                    check(s.getItem() instanceof CardItem, p.id() + ": unexpected " + s);
                }
            }
            check(items.equals(wantItems), p.id() + ": items " + items + " instead of " + wantItems);
            check(boosters.equals(wantBoosters), p.id() + ": boosters " + boosters + " instead of " + wantBoosters);
            check(boxes.equals(wantBoxes), p.id() + ": displays " + boxes + " instead of " + wantBoxes);
            check(coins == p.coins(), p.id() + ": " + coins + " coins instead of " + p.coins());
            // Every inner product entry must have been filled to its full count.
            check(Arrays.stream(productsLeft).allMatch(n -> n == 0), p.id() + ": products missing");
            // Opening again with another random gives the same booster seeds.
            List<ItemStack> again = SealedProductItem.contents(stack, RandomSource.create(99));
            for (int i = 0; i < got.size(); i++) {
                if (BoosterPackItem.setOf(got.get(i)) != null || BoosterBoxItem.setOf(got.get(i)) != null) {
                    check(got.get(i).get(ModComponents.BOOSTER_SEED.get())
                            .equals(again.get(i).get(ModComponents.BOOSTER_SEED.get())),
                        p.id() + ": booster seeds fixed");
                }
            }
        }
        helper.succeed();
    }

    // ── case ────────────────────────────────────────────────────

    /** A case is six sealed displays plus a markup, sold as long as the display is. */
    @GameTest(template = "gametest_platform")
    public static void caseIsSixDisplaysPlusMarkup(GameTestHelper helper) {
        CardSet base = CardSets.get("base1");
        // Cases are checked for these three base1 variants, with ids of the form
        // base1_case_<variant id>.
        for (Variant v : List.of(Variant.FIRST_EDITION, Variant.SHADOWLESS, Variant.UNLIMITED)) {
            SealedProduct c = product("base1_case_" + v.id());
            // The kind must be "case", with six displays and no loose boosters or cards.
            check("case".equals(c.kind()) && c.boxCount() == 6 && c.boosterCount() == 0 && c.cardCount() == 0,
                c.id() + ": 6 displays, nothing else");
            // Objects.equals lets a null end of sale, meaning still sold, match on both sides.
            check(c.from().equals(base.print(v).from()) && Objects.equals(c.until(), base.print(v).until()),
                c.id() + ": sold while the display is ("
                    + c.from() + " - " + c.until() + ")");
            // Priced at six displays plus 15 %.
            for (java.time.LocalDate day : List.of(c.from(), java.time.LocalDate.of(2005, 3, 1),
                    java.time.LocalDate.of(2026, 9, 1))) {
                // The expected price is Math.round(6 × box × 1.15). For a display at 14999, 6 ×
                // 14999 = 89994, and 89994 × 1.15 = 103493.1, which rounds to 103493.
                long box = Market.boxPrice(day, base, v);
                check(box > 0 && Market.productPrice(day, c) == Math.round(6 * box * 1.15),
                    c.id() + " on " + day + ": " + Market.productPrice(day, c) + " for displays at " + box);
            }
            // A negative price means no price; the day before the case's first day must have none.
            check(Market.productPrice(c.from().minusDays(1), c) < 0, c.id() + ": no price before release");
            // Opening it hands over six individually seeded displays.
            List<ItemStack> got = SealedProductItem.contents(
                SealedProductItem.stack(c, RandomSource.create(5)), RandomSource.create(6));
            // Six distinct seeds in a set of six show that every display was seeded on its own.
            java.util.Set<Long> seeds = new java.util.HashSet<>();
            for (ItemStack s : got) {
                // The == compares object identity, so setOf must return the same CardSet instance
                // that CardSets.get returns.
                check(BoosterBoxItem.setOf(s) == base && BoosterPackItem.variantOf(s) == v, c.id() + ": " + s);
                seeds.add(s.get(ModComponents.BOOSTER_SEED.get()));
            }
            check(got.size() == 6 && seeds.size() == 6, c.id() + ": six displays with six seeds");
        }
        // Every shop set with a display has a case for each variant whose sale ends.
        for (CardSet s : CardSets.all()) {
            // Only sets sold in shops that have a display and an id not starting with "jp_" are
            // covered. Within them, only variant prints with an end of sale need a case named
            // <set>_case_<variant id>.
            if (s.box() != null && s.inShops() && !s.id().startsWith("jp_")) {
                for (Variant v : Variant.values()) {
                    if (s.has(v) && s.print(v) != null && s.print(v).until() != null) {
                        check(CardSets.product(s.id() + "_case_" + v.id()) != null,
                            "case for " + s.id() + " " + v.id());
                    }
                }
            }
        }
        helper.succeed();
    }

    // ── Starter gift box ────────────────────────────────────────

    /** The starter gift box: starter, random theme deck, booster, coin. */
    @GameTest(template = "gametest_platform")
    public static void starterGiftBoxHoldsWholeProducts(GameTestHelper helper) {
        SealedProduct box = product("base2_giftbox_starter");
        String starter = "base1_starter_2player";
        java.util.Set<String> decks = java.util.Set.of(
            "base2_theme_power_reserve", "base2_theme_water_blast");
        // The gift box has two inner products, one booster, no loose cards and one coin of a
        // single design.
        check("gift_box".equals(box.kind()) && box.productCount() == 2 && box.boosterCount() == 1
                && box.cardCount() == 0 && box.coins() == 1
                && "shiftail_silver".equals(box.coinDesign()),
            "starter + deck + booster + coin: " + box);
        // Released between the second and the third set.
        check(box.from().isAfter(CardSets.get("base2").release())
                && box.from().isBefore(CardSets.get("base3").release()),
            "out between the second and the third set: " + box.from());
        // Prices are whole cents, so 1999 reads as 19.99, both as the MSRP and as the market price
        // on the first day.
        check(box.msrp() == 1999L && Market.productPrice(box.from(), box) == 1999L,
            "19.99 $ on its first day");
        check(Market.productPrice(box.from().minusDays(1), box) < 0, "no price before");
        // Today it is a collector's item.
        check(Market.productPrice(java.time.LocalDate.of(2026, 9, 1), box) > 30000, "a collector's item today");
        // Every box holds the starter, a booster and a coin; the single theme deck is random.
        java.util.Map<String, Integer> seen = new HashMap<>();
        // 200 boxes are sealed with seeds 1 to 200, and each is opened with its seed plus 1000.
        for (long seed = 1; seed <= 200; seed++) {
            ItemStack stack = SealedProductItem.stack(box, RandomSource.create(seed));
            List<ItemStack> got = SealedProductItem.contents(stack, RandomSource.create(seed + 1000));
            int starters = 0;
            int boosters = 0;
            int coins = 0;
            String deck = null;
            for (ItemStack s : got) {
                SealedProduct inner = SealedProductItem.productOf(s);
                if (inner != null && inner.id().equals(starter)) {
                    starters += s.getCount();
                } else if (inner != null && decks.contains(inner.id())) {
                    check(deck == null && s.getCount() == 1, "one theme deck only");
                    deck = inner.id();
                } else if (BoosterPackItem.setOf(s) == CardSets.get("base2")
                        && BoosterPackItem.variantOf(s) == Variant.UNLIMITED) {
                    boosters += s.getCount();
                } else if (s.getItem() instanceof CoinItem
                        && "shiftail_silver".equals(s.get(ModComponents.COIN.get()))) {
                    coins += s.getCount();
                } else {
                    check(false, "unexpected " + s);
                }
            }
            // Exactly four stacks are expected, one each of starter, theme deck, booster and coin,
            // so any extra stack fails even when every tally is right.
            check(starters == 1 && deck != null && boosters == 1 && coins == 1 && got.size() == 4,
                "seed " + seed + ": " + starters + " starter, " + deck + ", "
                    + boosters + " booster, " + coins + " coin");
            // The lucky dip repeats: the same seed gives the same deck.
            List<ItemStack> again = SealedProductItem.contents(stack, RandomSource.create(seed + 2000));
            // Reopening with a third random source must give the same deck, so the deck choice has
            // to be fixed in the sealed stack.
            String deckAgain = again.stream()
                .map(SealedProductItem::productOf).filter(x -> x != null && decks.contains(x.id()))
                .map(SealedProduct::id).findFirst().orElse(null);
            check(deck.equals(deckAgain), "seed " + seed + ": same deck again");
            // Counts how often each deck came up across the 200 boxes.
            seen.merge(deck, 1, Integer::sum);
        }
        // Both decks come up, each at least 60 times in 200 boxes.
        check(seen.keySet().equals(decks) && seen.values().stream().allMatch(n -> n >= 60),
            "both decks come up: " + seen);
        // The tooltip names both inner products.
        check(SealedProductItem.productLines(box).size() == 2, "the tooltip names both contents");
        // Right-clicking it hands everything over, like any other sealed product.
        net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        // A survival-mode mock player holds a freshly sealed gift box in the main hand.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
            SealedProductItem.stack(box, RandomSource.create(3)));
        // The item's own use method is called, which is the same path a right-click takes.
        player.getMainHandItem().getItem().use(helper.getLevel(), player, net.minecraft.world.InteractionHand.MAIN_HAND);
        // The box counts as used up once the main hand no longer holds this product; the
        // comparison is by identity.
        check(SealedProductItem.productOf(player.getMainHandItem()) != box, "the box is used up");
        // Exactly two stacks in the inventory may be sealed products, the starter and the theme
        // deck, still unopened.
        check(player.getInventory().items.stream()
                .filter(stack -> SealedProductItem.productOf(stack) != null).count() == 2,
            "starter and deck in the inventory, sealed");
        helper.succeed();
    }

    // ── Theme decks and starters ────────────────────────────────

    /** Theme decks and starters hold their fixed deck lists. */
    @GameTest(template = "gametest_platform")
    public static void themeDeckIsTheDeckList(GameTestHelper helper) {
        // Brushfire's totals come from the data, while the counts below come from actually opening
        // a stack.
        SealedProduct brushfire = product("base1_theme_brushfire");
        check(brushfire.cardCount() == 60 && brushfire.boosterCount() == 0 && brushfire.coins() == 1,
            "Brushfire: 60 cards, 1 coin");
        Map<CardRef, Integer> cards = cards(SealedProductItem.contents(
            SealedProductItem.stack(brushfire, RandomSource.create(1)), RandomSource.create(1)));
        check(cards.get(new CardRef("base1", 12)) == 1, "1 Ninebrush #12");
        check(cards.get(new CardRef("base1", 98)) == 18, "18 Fire Energy");
        check(cards.get(new CardRef("base1", 99)) == 10, "10 Grass Energy");
        check(cards.get(new CardRef("base1", 46)) == 4, "4 Charzkit");
        // Every theme deck is complete: 60 cards, 64 for the Japanese gym decks.
        for (SealedProduct p : CardSets.products()) {
            if ("theme_deck".equals(p.kind())) {
                // Ids starting with jp_gymdeck_ need 64 cards; every other theme deck needs 60.
                check(p.cardCount() == (p.id().startsWith("jp_gymdeck_") ? 64 : 60),
                    p.id() + " has " + p.cardCount() + " cards");
            }
        }
        // The starter: two 30-card decks plus a 1st Edition Flexquad.
        SealedProduct starter = product("base1_starter_2player");
        Map<CardRef, Integer> s = cards(SealedProductItem.contents(
            SealedProductItem.stack(starter, RandomSource.create(2)), RandomSource.create(2)));
        // The Flexquad is looked up with its 1st Edition variant id; getOrDefault turns an absent
        // card into 0, which fails the check.
        check(s.getOrDefault(new CardRef("base1", 8, Variant.FIRST_EDITION.id()), 0) == 1,
            "Flexquad #8 1st Edition in the starter");
        // 61 = 2 × 30 + the single 1st Edition Flexquad.
        check(starter.cardCount() == 61, "starter: 2 x 30 + Flexquad");
        // A theme deck can be from more than one set: Water Blast mixes in cards from First Tide.
        SealedProduct water = product("base2_theme_water_blast");
        // Passes as soon as any fixed card entry of this product names set base1.
        check(water.cards().stream().anyMatch(c -> c.set().equals("base1")),
            "Water Blast mixes in First Tide cards");
        helper.succeed();
    }

    // ── The item behaviour, against the real item ───────────────

    /** Right-clicking opens a sealed product. */
    @GameTest(template = "gametest_platform")
    public static void rightClickOpens(GameTestHelper helper) {
        net.minecraft.world.entity.player.Player player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        SealedProduct blister = product("base1_blister_unlimited");
        // The expected seed is read from the first stack of two openings of copies with random 0,
        // or 0L if that stack is not a booster. The original stack stays sealed for the use call.
        ItemStack stack = SealedProductItem.stack(blister, RandomSource.create(7));
        // The booster inside has a fixed seed — what you pull out is the one sealed in.
        long seed = BoosterPackItem.setOf(SealedProductItem.contents(stack.copy(), RandomSource.create(0)).get(0)) != null
            ? SealedProductItem.contents(stack.copy(), RandomSource.create(0)).get(0)
                .get(ModComponents.BOOSTER_SEED.get()) : 0L;
        // The sealed blister itself goes into the main hand.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
        stack.getItem().use(helper.getLevel(), player, net.minecraft.world.InteractionHand.MAIN_HAND);
        // After use, the main hand must no longer hold a sealed product.
        check(SealedProductItem.productOf(player.getMainHandItem()) == null, "the blister is used up");
        // Takes the first booster found in the inventory, or ItemStack.EMPTY when there is none,
        // which fails the next check.
        ItemStack pack = player.getInventory().items.stream()
            .filter(s -> BoosterPackItem.setOf(s) != null).findFirst().orElse(ItemStack.EMPTY);
        // The stored seed must equal the one read from the copies, so opening by hand hands over
        // the pack that was sealed in.
        check(!pack.isEmpty() && pack.get(ModComponents.BOOSTER_SEED.get()) == seed,
            "the booster inside, with the fixed seed");
        helper.succeed();
    }

    // ── The market ──────────────────────────────────────────────

    /** Product prices follow the date: none before release, the MSRP in the shops, far more today. */
    @GameTest(template = "gametest_platform")
    public static void productPricesFollowTheDate(GameTestHelper helper) {
        SealedProduct zap = product("base1_theme_zap");
        // A negative price marks days before release.
        check(zap.prices().at(java.time.LocalDate.of(1998, 12, 1)) < 0, "no price before release");
        // On its first day the price is exactly 999, which is 9.99.
        check(zap.prices().at(zap.from()) == 999, "9.99 $ in the shops");
        // While in the shops a deck costs at least its MSRP.
        SealedProduct brushfire = product("base1_theme_brushfire");
        // Brushfire must be at or above the same 999 during its time in the shops.
        check(brushfire.prices().at(java.time.LocalDate.of(1999, 6, 1)) >= 999,
            "at least the MSRP while in the shops");
        // Well after the sale ends, the price must be above 10000, that is 100.00.
        check(zap.prices().at(java.time.LocalDate.of(2026, 9, 1)) > 10000, "a collectors' item today");
        // This overload takes the price date from the test level, so only a positive value is
        // required.
        check(Market.productPrice(helper.getLevel(), zap) > 0, "a price on the test world's date");
        helper.succeed();
    }

    // ── Showcase and price list ─────────────────────────────────

    /** The sealed shelf holds products; the price list keeps products and boosters apart. */
    @GameTest(template = "gametest_platform")
    public static void shelfAndPriceListKnowProducts(GameTestHelper helper) {
        SealedProduct deck = product("base1_theme_overgrowth");
        SealedProduct blister = product("base1_blister_unlimited");
        // The shelf goes at (1, 2, 1) relative to the test structure.
        BlockPos pos = new BlockPos(1, 2, 1);
        // The helper from SealedShelfGameTests places a sealed shelf facing north and returns its
        // block entity.
        SealedShelfBlockEntity shelf = SealedShelfGameTests.place(helper, pos, Direction.NORTH);
        ItemStack decks = SealedProductItem.stack(deck, RandomSource.create(1));
        // One stack of three identical decks tests a multi-item insert.
        decks.setCount(3);
        // insert returns how many items it took and shrinks the passed stack, so taking all three
        // leaves it empty.
        check(shelf.insert(decks) == 3 && decks.isEmpty(), "three decks go on");
        check(Product.of(deck).equals(shelf.product(0)), "compartment 0 holds the deck");
        // A booster pack gets a compartment of its own.
        ItemStack pack = BoosterPackItem.stack(CardSets.get("base1"), RandomSource.create(2));
        // Compartment 0 already holds the deck, and a compartment takes only one kind of product.
        check(!shelf.accepts(0, pack), "no booster among the decks");
        // The booster goes to the next free compartment, 1, and is stored as a base1 UNLIMITED
        // booster product.
        check(shelf.insert(pack) == 1 && new Product("base1", Variant.UNLIMITED).equals(shelf.product(1)),
            "booster next door");
        // A blister stands beside the others as a selling unit of its own.
        check(shelf.insert(SealedProductItem.stack(blister, RandomSource.create(3))) == 1
            && Product.of(blister).equals(shelf.product(2)), "blister is a kind of its own");
        // The shelf's market price is the product's market price.
        check(shelf.product(0).market(helper.getLevel()) == Market.productPrice(helper.getLevel(), deck),
            "market price of the deck");
        // The price list keeps deck and booster apart and survives a save and load.
        StorePrices prices = new StorePrices();
        // The deck and the base1 booster share the set base1 but must get separate entries.
        prices.set(Product.of(deck), 1234);
        prices.set(new Product("base1", Variant.UNLIMITED), 99);
        // The saved list is stored under "Prices" in a parent tag, and load is handed that parent
        // tag rather than the list.
        CompoundTag tag = new CompoundTag();
        tag.put("Prices", prices.save());
        StorePrices loaded = new StorePrices();
        loaded.load(tag);
        // Both prices must come back unchanged after loading, so deck and booster keys cannot
        // merge into one entry.
        check(loaded.get(Product.of(deck)) == 1234 && loaded.get(new Product("base1", Variant.UNLIMITED)) == 99,
            "price list keeps product and booster apart: " + loaded.all());
        // Product.released, going by the level, must list the deck among the released products.
        check(Product.released(helper.getLevel()).contains(Product.of(deck)),
            "the manager lists released products");
        helper.succeed();
    }
}
