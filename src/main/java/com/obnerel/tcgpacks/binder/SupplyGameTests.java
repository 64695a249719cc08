/*
 * Game tests for the accessory products that are sold like sealed product. Each test walks the
 * SUPPLIES table and loads each product through supply. It then checks the product's sales period
 * and prices, its shop availability and what opening it gives, and check fails the test on the
 * first false condition. The last two tests cover the capped album and portfolio binders: they
 * fill them to exactly their capacity, check which master books fit, and check that older saved
 * binder data reads and writes as before. Each test ends with helper.succeed, which is reached
 * only when no check threw.
 */
package com.obnerel.tcgpacks.binder;

import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.shop.ShopTrade;

import java.time.LocalDate;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Sold accessories: priced over their life, bought at their wholesale
 *  price in their own time, and opening gives the item. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SupplyGameTests {
    /**
     * The structure every test runs on; with the prefix turned off in the class annotation, this
     * name is used as given rather than prefixed with the class name.
     */
    private static final String TEMPLATE = "gametest_platform";

    /** {product id, the item it opens to} */
    private static final String[][] SUPPLIES = {
            {"base1_supply_album", "tcgpacks:binder_album"},
            {"base1_supply_portfolio", "tcgpacks:binder_portfolio"},
            {"base1_supply_playmat", "tcgpacks:play_mat"},
            {"base1_supply_deckbox_green", "tcgpacks:deck_box_green"},
            {"base1_supply_deckbox_orange", "tcgpacks:deck_box_orange"},
            {"base1_supply_deckbox_blue", "tcgpacks:deck_box_blue"},
            {"base1_supply_deckbox_purple", "tcgpacks:deck_box_purple"},
    };

    private SupplyGameTests() {
    }

    /**
     * Throwing GameTestAssertException fails the running test with the message, so each message
     * states the expected outcome and sometimes the actual value.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * A missing product fails here with a readable message, rather than as a null dereference
     * further into a test.
     */
    private static SealedProduct supply(String id) {
        SealedProduct p = CardSets.product(id);
        check(p != null, id + " loaded");
        return p;
    }

    @GameTest(template = TEMPLATE)
    public static void everySupplyHasPriceAndDate(GameTestHelper helper) {
        for (String[] s : SUPPLIES) {
            SealedProduct p = supply(s[0]);
            check(p.supply(), p.id() + " is an accessory");

            // A sales period: a price from day one on, none before.
            check(p.from().getYear() == 1999 && p.until() != null && p.until().isAfter(p.from()),
                    p.id() + " sold from 1999 for a while: " + p.from() + " - " + p.until());
            // The first-day price must equal the MSRP exactly, not just be positive.
            check(p.msrp() > 0 && Market.productPrice(p.from(), p) == p.msrp(),
                    p.id() + " costs its MSRP on its first day");
            // These checks treat a negative price as "no price": the day before release must give
            // one.
            check(Market.productPrice(p.from().minusDays(1), p) < 0, p.id() + " has no price before it came out");
            // Ten years past the end of sales the market still prices the product, so its price
            // outlives its sales period.
            check(Market.productPrice(p.until().plusYears(10), p) > 0, p.id() + " keeps a price later");

            // Exactly one entry of exactly one item, and the item id must match the table's second
            // column.
            check(p.items().size() == 1 && p.items().get(0).item().equals(s[1]) && p.items().get(0).count() == 1,
                    p.id() + " holds " + s[1]);
            // itemOf resolves the entry's id to an item; null here means the id names no
            // registered item.
            check(SealedProductItem.itemOf(p.items().get(0)) != null, s[1] + " is registered");
            // Contents are fixed, so opening rolls nothing from a seed.
            check(!p.sealedContents(), p.id() + " needs no seed");
        }
        // With seven table rows, the catalogue must hold exactly 7 + 3 = 10 accessory products;
        // three of them are outside this table, and any added or removed accessory changes the
        // count.
        check(CardSets.products().stream().filter(SealedProduct::supply).count() == SUPPLIES.length + 3,
                CardSets.products().stream().filter(SealedProduct::supply).count() + " accessories in all");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void wholesaleOnlyInTheTradingPeriod(GameTestHelper helper) {
        for (String[] s : SUPPLIES) {
            SealedProduct p = supply(s[0]);
            LocalDate before = p.from().minusDays(1);
            // Ten days after release, taken as inside the period; this relies on every sales
            // period being longer than that.
            LocalDate during = p.from().plusDays(10);
            // The day after the period ends, when retail shops no longer sell the product.
            LocalDate after = p.until().plusDays(1);

            // Nobody had stock to sell yet.
            check(ShopTrade.productPrice(before, p, false) < 0, p.id() + " not before " + p.from());
            // During: wholesale.
            check(ShopTrade.productPrice(during, p, false) == Market.wholesale(Market.productPrice(during, p)),
                    p.id() + " at the wholesale price in its period");
            // After: out of the retailers, but it still has a price for the
            // private collector.
            check(ShopTrade.productPrice(after, p, false) < 0, p.id() + " gone after " + p.until());
            // The last argument selects the collector's counter, which still prices the product
            // after retail stops; with false, the same date gives no price.
            check(ShopTrade.productPrice(after, p, true) > 0, p.id() + " still at the collector's counter");
        }
        // The albums come only in their product; the mod's own binders
        // are always there.
        check(!BinderItem.Size.ALBUM.sold() && !BinderItem.Size.PORTFOLIO.sold()
                        && BinderItem.Size.SMALL.sold() && BinderItem.Size.LARGE.sold(),
                "the albums come only in their product, the mod's binders always");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void openingGivesTheAccessory(GameTestHelper helper) {
        for (String[] s : SUPPLIES) {
            SealedProduct p = supply(s[0]);
            // The fixed seeds make any failure repeat. Accessories need no seed, so the result
            // should not depend on them.
            List<ItemStack> got = SealedProductItem.contents(SealedProductItem.stack(p, RandomSource.create(3)),
                    RandomSource.create(4));
            check(got.size() == 1 && got.get(0).getCount() == 1
                            && BuiltInRegistries.ITEM.getKey(got.get(0).getItem()).toString().equals(s[1]),
                    p.id() + " opens to " + got);
        }
        // The album is usable right away: a binder of its own size, no mode chosen yet.
        ItemStack album = SealedProductItem.contents(
                SealedProductItem.stack(supply("base1_supply_album"), RandomSource.create(1)),
                RandomSource.create(1)).get(0);
        // The pattern binds b only when the item is a BinderItem. Null binder data means the
        // player has not chosen a mode yet.
        check(album.getItem() instanceof BinderItem b
                        && b.size() == BinderItem.Size.ALBUM
                        && Binder.data(album) == null,
                "the album is a new, unchosen album binder");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void albumsHoldExactlyTheirCapacity(GameTestHelper helper) {
        // The sizes: 90 and 112 cards, 10 and 13 pages.
        check(BinderItem.Size.ALBUM.capacity() == 90 && BinderItem.Size.ALBUM.pages() == 10, "album: 90 cards on 10 pages");
        // At 9 sleeves a page, 10 pages give exactly 90, but 13 pages give 117, so the portfolio's
        // cap of 112 leaves 5 sleeves on its last page unused.
        check(BinderItem.Size.PORTFOLIO.capacity() == 112 && BinderItem.Size.PORTFOLIO.pages() == 13, "portfolio: 112 cards on 13 pages");

        // Put cards in until the sleeves say stop: exactly the capacity.
        for (BinderItem.Size size : new BinderItem.Size[]{BinderItem.Size.ALBUM, BinderItem.Size.PORTFOLIO}) {
            // A custom binder with an empty set id. Its sleeve count and total must both already
            // equal the size's cap.
            BinderData data = BinderSetup.create(size, BinderMode.CUSTOM, "");
            check(data != null && Binder.sleeves(data) == size.capacity()
                            && Binder.total(data) == size.capacity(),
                    size + ": custom has " + (data == null ? -1 : Binder.sleeves(data)) + " sleeves");
            ItemStack binder = new ItemStack(size.item());
            // Data goes onto a fresh binder stack, and each round below reads it back from the
            // stack, because placing changes what is stored.
            Binder.store(binder, data);
            ItemStack cards = CardItem.stack(CardSets.card("base1", 58), Variant.UNLIMITED);
            cards.setCount(64);
            int placed = 0;
            // Tries 9 placements more than the capacity (99 for the album, 121 for the portfolio),
            // so an uncapped binder would accept cards past the cap. The card stack is refilled
            // whenever it runs empty.
            for (int i = 0; i < size.capacity() + 9; i++) {
                if (cards.isEmpty()) {
                    cards = CardItem.stack(CardSets.card("base1", 58), Variant.UNLIMITED);
                    cards.setCount(64);
                }
                // A negative slot means no free sleeve is left, which must first happen after
                // exactly capacity placements.
                int slot = Binder.freeSlotFor(Binder.data(binder), new CardRef("base1", 58));
                if (slot < 0) {
                    break;
                }
                check(Binder.place(binder, slot, cards), size + ": sleeve " + slot + " takes a card");
                placed++;
            }
            check(placed == size.capacity(), size + ": " + placed + " cards went in, not " + size.capacity());
            // Sleeves are numbered from 0 to capacity minus 1, so index capacity is the first one
            // past the end.
            check(!Binder.accepts(Binder.data(binder), size.capacity(), new CardRef("base1", 58)),
                    size + ": no sleeve past the capacity");
        }

        // Which master and grandmaster books fit the capped binders.
        check(BinderSetup.fits(BinderItem.Size.ALBUM, BinderMode.MASTER, "base2"),
                "base2 master fits the album");
        // 102 cards exceed the album's 90 but fit the portfolio's 112.
        check(!BinderSetup.fits(BinderItem.Size.ALBUM, BinderMode.MASTER, "base1"),
                "base1 master (102) not the album");
        check(BinderSetup.fits(BinderItem.Size.PORTFOLIO, BinderMode.MASTER, "base1"), "base1 master fits the portfolio");
        // A grandmaster base1 book needs at least 306 sleeves (see the next test), far over 112.
        check(!BinderSetup.fits(BinderItem.Size.PORTFOLIO, BinderMode.GRANDMASTER, "base1"), "no grandmaster base1");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void oldBindersStayAsTheyWere(GameTestHelper helper) {
        // Saved without a capacity: binders open with every sleeve.
        var old = new JsonObject();
        // Written without a capacity field, the way binders were saved before capped sizes
        // existed.
        old.addProperty("mode", "custom");
        old.addProperty("pages", 20);
        // getOrThrow fails the test if the old data no longer parses.
        BinderData read = BinderData.CODEC.parse(JsonOps.INSTANCE, old).getOrThrow();
        // Capacity 0 means uncapped, so 20 pages give 20 × 9 = 180 sleeves.
        check(read.capacity() == 0 && Binder.sleeves(read) == 180 && read.cards().isEmpty(),
                "an old custom binder: 180 sleeves");
        // The mod's binders unchanged.
        BinderData small = BinderSetup.create(BinderItem.Size.SMALL, BinderMode.CUSTOM, "");
        BinderData large = BinderSetup.create(BinderItem.Size.LARGE, BinderMode.CUSTOM, "");
        check(small.capacity() == 0 && Binder.sleeves(small) == BinderItem.Size.SMALL.pages() * 9, "small binder as before");
        check(large.capacity() == 0 && Binder.sleeves(large) == BinderItem.Size.LARGE.pages() * 9, "large binder as before");
        // A saved binder is written exactly as before: no capacity field.
        BinderData filled = small.with(3, new CardRef("base1", 4, "1st"));
        // Capacity 0 must be left out when encoding, so the key set is exactly mode, pages and
        // cards.
        var json = BinderData.CODEC.encodeStart(JsonOps.INSTANCE, filled).getOrThrow()
                .getAsJsonObject();
        check(!json.has("capacity") && json.keySet().equals(Set.of("mode", "pages", "cards")),
                "saved exactly as before: " + json);
        // The grandmaster books resolve on their binders as before.
        BinderData master = BinderSetup.create(BinderItem.Size.LARGE, BinderMode.GRANDMASTER, "base1");
        // On the uncapped large binder, a grandmaster book keeps its full page count and total.
        check(master != null && master.capacity() == 0
                        && Binder.sleeves(master) == Binder.pages(master) * 9
                        && Binder.total(master) >= 306,
                "grandmaster base1 unchanged");
        // The portfolio caps too.
        BinderData pf = BinderSetup.create(BinderItem.Size.PORTFOLIO, BinderMode.CUSTOM, "")
                .with(111, new CardRef("base1", 4));
        // 111 is the last valid sleeve of 112. Filling it and clearing it with null must both keep
        // the cap.
        check(pf.capacity() == 112 && pf.with(111, null).capacity() == 112, "the cap stays with every change");
        // Encoding then parsing must give back an equal value, so a nonzero capacity is written
        // and read back.
        check(pf.equals(BinderData.CODEC.parse(JsonOps.INSTANCE,
                        BinderData.CODEC.encodeStart(JsonOps.INSTANCE, pf).getOrThrow())
                .getOrThrow()), "portfolio round trip");
        // The items are the product's own, not the mod's other binders.
        check(ModItems.BINDER_ALBUM.get() != ModItems.BINDER.get(), "own items");
        helper.succeed();
    }
}
