/*
 * Exercises the card-protection features inside the NeoForge game-test framework. Each static
 * @GameTest method builds its own stacks, fake players or grading station on the shared platform
 * template and fails through check. The tests cover the supply packs on sale and their distributor
 * stock, putting sleeves and toploaders on and off both directly and by inventory clicks, and how
 * binders, boxes, the store, valuation and saving treat a protected card. They also cover shipping
 * damage at grading and album pages. Tests that change global Config values or the saved
 * distributor count restore them in finally blocks, so the order the framework runs tests in does
 * not leak state between them.
 */
package com.obnerel.tcgpacks.item;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.binder.BinderItem;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.binder.BinderPageItem;
import com.obnerel.tcgpacks.binder.BinderSetup;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.Grader;
import com.obnerel.tcgpacks.grading.GradingStationBlockEntity;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.store.Product;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests of the card protection: the supply packs and their distributor stock, sleeves and
 * toploaders and their inventory clicks, how the rest of the mod sees a protected card, shipping
 * damage at grading, and album pages.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ProtectionGameTests {
    /**
     * Structure loaded for every test; with PrefixGameTestTemplate(false) this name is used as
     * given, without the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Position, relative to the test structure, where theStationShipsAsTheCardIs places the
     * grading station block and reads its block entity back.
     */
    private static final BlockPos STATION = new BlockPos(2, 2, 2);

    /** The supply packs: product id, item id and pieces per pack. */
    private static final Object[][] PACKS = {
            {"base1_supply_sleeves", "tcgpacks:card_sleeve", 100},
            {"base1_supply_toploaders", "tcgpacks:toploader", 25},
            {"base1_supply_pages", "tcgpacks:binder_page", 10}
    };

    /**
     * Only the static test methods are used, so no instance is ever made.
     */
    private ProtectionGameTests() {}

    /**
     * Throws GameTestAssertException when ok is false, which fails the running game test with the
     * given message; every assertion below goes through here, and a test stops at its first failed
     * check.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new GameTestAssertException(message);
        }
    }

    /**
     * Looks the base1 set up and fails the test instead of returning null, so callers may use the
     * result directly.
     */
    private static CardSet base() {
        CardSet set = CardSets.get("base1");
        check(set != null, "base1 loaded");
        return set;
    }

    /**
     * The card at index 4 of base1, the one card the protection tests below work with.
     */
    private static CardData charizard() {
        return base().card(4);
    }

    /**
     * Makes a NeoForge fake player in the test level under a fresh random UUID, so each call gets
     * its own profile instead of sharing one player's inventory or balance between tests. Money is
     * paid only for a positive amount; zero, which most tests pass, skips the payment.
     */
    private static ServerPlayer player(GameTestHelper helper, long dollars) {
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "protection_test"));
        if (dollars > 0) {
            MoneyAPI.pay(player, MoneyAPI.dollars(dollars));
        }
        return player;
    }

    /*=========================================================================*/
    /* The supply packs: distributor, prices, contents                         */
    /*=========================================================================*/

    @GameTest(template = TEMPLATE)
    public static void packsAreSoldFrom1999On(GameTestHelper helper) {
        // Each PACKS row holds product id, item id and piece count, so row[0] is cast to String
        // and row[2] unboxed from Integer for the comparisons.
        for (Object[] row : PACKS) {
            SealedProduct p = CardSets.product((String) row[0]);
            // supply() marks the product as an accessory pack; the null test comes first in the
            // condition, so a missing product fails with this message.
            check(p != null && p.supply(), row[0] + " is an accessory");
            // The pack goes on sale on the base1 release day, and until() being null means it has
            // no last day.
            check(p.from().equals(base().release()) && p.until() == null,
                    p.id() + " from base1 on, no end: " + p.from());
            // On its first day the market price must equal the MSRP exactly, and the MSRP, kept in
            // cents, must be above zero.
            check(p.msrp() > 0 && Market.productPrice(p.from(), p) == p.msrp(),
                    p.id() + " costs its MSRP on its first day");
            // A negative price is how Market answers for a day the product is not sold yet, here
            // the day before its start.
            check(Market.productPrice(p.from().minusDays(1), p) < 0, p.id() + " nothing before");

            // They are sold for years to come
            LocalDate late = LocalDate.of(2026, 10, 1);
            // At a date far past the release, the distributor price with the false flag must be
            // the wholesale of that day's market price and still positive, showing that no end
            // date cuts the pack off.
            check(ShopTrade.productPrice(late, p, false) == Market.wholesale(Market.productPrice(late, p))
                    && ShopTrade.productPrice(late, p, false) > 0, p.id() + " still at the distributor in 2026");

            // One pack, the fixed number of the one piece
            check(p.items().size() == 1
                            && p.items().get(0).item().equals(row[1])
                            && p.items().get(0).count() == (Integer) row[2],
                    p.id() + " holds " + row[2] + " x " + row[1]);
            // Makes one sealed stack with seed 5 and opens it with seed 6; the fixed seeds give
            // the same outcome on every run.
            List<ItemStack> got = SealedProductItem.contents(SealedProductItem.stack(p, RandomSource.create(5)),
                    RandomSource.create(6));
            // Counts are summed over all returned stacks, because a pack of 100 sleeves can come
            // back split into several stacks no larger than the item's maximum stack size.
            int n = 0;
            for (ItemStack s : got) {
                check(BuiltInRegistries.ITEM.getKey(s.getItem()).toString().equals(row[1]), p.id() + " gave " + s);
                check(s.getCount() <= s.getMaxStackSize(), "stacks of at most " + s.getMaxStackSize());
                n += s.getCount();
            }
            // The total must equal the count in the row, for example 100 for sleeves, so no piece
            // is lost or doubled by the split.
            check(n == (Integer) row[2], p.id() + " opens to " + n + " pieces");
        }

        // The prices in cents
        check(CardSets.product("base1_supply_sleeves").msrp() == 99
                        && CardSets.product("base1_supply_toploaders").msrp() == 375
                        && CardSets.product("base1_supply_pages").msrp() == 199,
                "0.99 $ / 3.75 $ / 1.99 $");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void distributorStockCountsThePacks(GameTestHelper helper) {
        SealedProduct sleeves = CardSets.product("base1_supply_sleeves");
        SealedProduct pages = CardSets.product("base1_supply_pages");
        // Stock is tracked under a key derived from the product; the current STOCK_FACTOR is saved
        // so the outer finally can put it back.
        String key = DistributorStock.productKey(sleeves);
        double factor = Config.STOCK_FACTOR.get();
        try {
            // Pinning the factor at 1.0 makes the stock counts checked next independent of the
            // server's configuration.
            Config.STOCK_FACTOR.set(1.0);

            // The stock rule counts packs: 400 x 24 for sleeves, 200 x 24 for pages
            check(DistributorStock.ruleProducts(sleeves) == 9600,
                    "sleeves: 400 x 24 = " + DistributorStock.ruleProducts(sleeves));
            check(DistributorStock.ruleProducts(pages) == 4800, "pages: 200 x 24");

            MinecraftServer server = helper.getLevel().getServer();
            // The sold count lives on the server, so its current value is read here and written
            // back in the inner finally; otherwise it would carry into later tests.
            long before = DistributorStock.sold(server, key);
            try {
                // Three packs come off the stock
                DistributorStock.setSold(server, key, 0);
                check(DistributorStock.take(helper.getLevel(), DistributorStock.perPiece(sleeves), 3),
                        "three packs taken");
                check(DistributorStock.left(server, key) == 9597, "9597 left");

                // And running out like everything else
                DistributorStock.setSold(server, key, 9599);
                check(!DistributorStock.take(helper.getLevel(), DistributorStock.perPiece(sleeves), 2),
                        "not two of the last one");
            } finally {
                DistributorStock.setSold(server, key, before);
            }
        } finally {
            Config.STOCK_FACTOR.set(factor);
        }
        helper.succeed();
    }

    /*=========================================================================*/
    /* The protection itself                                                    */
    /*=========================================================================*/

    @GameTest(template = TEMPLATE)
    public static void sleevesAndToploadersGoOnAndOff(GameTestHelper helper) {
        ItemStack cards = CardItem.stack(charizard());
        cards.setCount(5);
        ItemStack sleeves = new ItemStack(ModItems.CARD_SLEEVE.get(), 64);
        // The 64 sleeves are plenty for five cards, leaving 64 - 5 = 59, while only 3 toploaders
        // are given, so the toploader step later covers just part of the stack.
        ItemStack toploaders = new ItemStack(ModItems.TOPLOADER.get(), 3);

        // A toploader does not go on a loose card
        check(ProtectorItem.protect(cards, toploaders).result() == ProtectorItem.Result.NEEDS_SLEEVE
                        && toploaders.getCount() == 3
                        && Protection.of(cards) == null,
                "no toploader on a loose card");

        // A whole stack at once, only as far as there are sleeves
        check(ProtectorItem.protect(cards, sleeves).result() == ProtectorItem.Result.ALL
                        && sleeves.getCount() == 59 && cards.getCount() == 5
                        && Protection.of(cards) == Protection.SLEEVE,
                "five sleeves on five cards");

        // A second layer does not fit on top
        check(ProtectorItem.protect(cards, sleeves).result() == ProtectorItem.Result.ALREADY
                        && sleeves.getCount() == 59,
                "no second sleeve");

        // Three toploaders for three of the five sleeved cards
        ProtectorItem.Outcome some = ProtectorItem.protect(cards, toploaders);
        // Three toploaders for five sleeved cards give SOME: the three protected cards leave as
        // the split stack, the two left behind stay sleeved, and the toploader stack is used up.
        check(some.result() == ProtectorItem.Result.SOME && toploaders.isEmpty()
                        && cards.getCount() == 2 && some.split().getCount() == 3
                        && Protection.of(some.split()) == Protection.TOPLOADER
                        && Protection.of(cards) == Protection.SLEEVE,
                "three toploaders on three of five cards");
        // The split stack must still refer to the same card, so protecting changes only the
        // component and not which card the stack holds.
        check(CardItem.refOf(some.split()).equals(CardRef.of(charizard())), "the same card");

        // And coming off again: the toploaders first, then the sleeves
        ItemStack back = ProtectorItem.unprotect(some.split());
        // unprotect removes only the outer layer and returns it as items, one per card, so three
        // toploaders come back while the cards keep their sleeves.
        check(back.is(ModItems.TOPLOADER.get()) && back.getCount() == 3
                        && Protection.of(some.split()) == Protection.SLEEVE,
                "toploaders come back, the sleeves stay");
        // A second call then takes off the inner layer, the sleeves.
        back = ProtectorItem.unprotect(some.split());
        // Comparing against a fresh card stack shows the protection component is gone entirely, so
        // these cards merge with unprotected copies again.
        check(back.is(ModItems.CARD_SLEEVE.get()) && back.getCount() == 3
                        && Protection.of(some.split()) == null
                        && ItemStack.isSameItemSameComponents(some.split(), CardItem.stack(charizard())),
                "then the sleeves: a plain card again, stacks with every other");

        // Nothing to take off a loose card
        check(ProtectorItem.unprotect(some.split()).isEmpty(), "nothing to take off a loose card");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void rightClickInTheInventory(GameTestHelper helper) {
        // Inventory clicks need no money, so the fake player starts with none.
        ServerPlayer player = player(helper, 0);

        // Right-click: put four sleeves on the four cards, the rest stays on the cursor
        ItemStack cards = CardItem.stack(charizard());
        cards.setCount(4);
        // In the player's InventoryMenu, menu slot 9 is the first main inventory slot, the same as
        // inventory index 9, so setItem here and clicked below address one stack.
        player.getInventory().setItem(9, cards);
        player.inventoryMenu.setCarried(new ItemStack(ModItems.CARD_SLEEVE.get(), 10));
        // Button 1 with PICKUP is a right-click on the slot while holding the carried stack; here
        // it sleeves the cards instead of swapping stacks, so 10 carried - 4 cards = 6 left.
        player.inventoryMenu.clicked(9, 1, ClickType.PICKUP, player);
        ItemStack now = player.getInventory().getItem(9);
        check(now.getCount() == 4 && Protection.of(now) == Protection.SLEEVE,
                "four sleeved cards in the slot: " + now);
        check(player.inventoryMenu.getCarried().is(ModItems.CARD_SLEEVE.get())
                        && player.inventoryMenu.getCarried().getCount() == 6,
                "six sleeves left on the cursor");

        // One toploader on the sleeved stack: the one card in it ends up on the cursor
        player.inventoryMenu.setCarried(new ItemStack(ModItems.TOPLOADER.get(), 1));
        // A single toploader on four sleeved cards can protect only one; that card is split off
        // onto the cursor in place of the toploader that was carried.
        player.inventoryMenu.clicked(9, 1, ClickType.PICKUP, player);
        ItemStack carried = player.inventoryMenu.getCarried();
        check(carried.getCount() == 1
                        && Protection.of(carried) == Protection.TOPLOADER,
                "the one card in a toploader on the cursor");
        // 4 - 1 = 3 sleeved cards remain in slot 9.
        check(player.getInventory().getItem(9).getCount() == 3
                        && Protection.of(player.getInventory().getItem(9)) == Protection.SLEEVE,
                "three sleeved cards stay");

        // A loose card does not take a toploader at all - no protection, no mix
        player.getInventory().setItem(10, CardItem.stack(charizard()));
        // Slot 10 holds one loose card; a right-click with toploaders must leave both the card and
        // the two toploaders unchanged, since a toploader needs a sleeve underneath.
        player.inventoryMenu.setCarried(new ItemStack(ModItems.TOPLOADER.get(), 2));
        player.inventoryMenu.clicked(10, 1, ClickType.PICKUP, player);
        check(player.inventoryMenu.getCarried().is(ModItems.TOPLOADER.get())
                        && player.inventoryMenu.getCarried().getCount() == 2
                        && Protection.of(player.getInventory().getItem(10)) == null,
                "loose card untouched, toploaders kept");

        // Sneak-use takes the outer protection off a card in the hand
        player.setItemInHand(InteractionHand.MAIN_HAND, carried.copy());
        player.getInventory().setItem(10, ItemStack.EMPTY);
        // Sneaking is switched on only around the use call and off right after, so the following
        // checks do not run with a sneaking player.
        player.setShiftKeyDown(true);
        // Calls the card item's use directly, as for a right-click with the card in the main hand.
        ModItems.CARD.get().use(helper.getLevel(), player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);
        check(Protection.of(player.getMainHandItem()) == Protection.SLEEVE, "sneak + use took the toploader off");
        // The removed toploader goes into the player's inventory, so exactly one is counted; the
        // two still on the cursor are not part of the inventory count.
        check(player.getInventory().countItem(ModItems.TOPLOADER.get()) == 1, "and gave it back");
        helper.succeed();
    }

    /*=========================================================================*/
    /* Everything else sees a sleeved card as what it is                       */
    /*=========================================================================*/

    @GameTest(template = TEMPLATE)
    public static void protectedCardsStayCards(GameTestHelper helper) {
        ItemStack card = CardItem.stack(charizard());
        ItemStack sleeved = card.copy();
        // The copy differs from card only by the SLEEVE protection component, so any difference in
        // the checks below comes from that component alone.
        sleeved.set(ModComponents.PROTECTION.get(), Protection.SLEEVE);

        // The binder and the box take loose cards only
        check(Binder.plainCard(card) != null && Binder.plainCard(sleeved) == null,
                "the binder takes the loose card only");
        // plainCard returns null for a protected card, so neither the binder nor the card box
        // accepts it until the protection is taken off.
        check(CardBoxBlockEntity.plainCard(card) != null && CardBoxBlockEntity.plainCard(sleeved) == null,
                "so does the box");

        // The store and the valuation do not see the protection
        check(Product.ofCard(sleeved) != null && Product.ofCard(sleeved).equals(Product.ofCard(card)),
                "same goods in the store");
        // For the same card, variant and date, the price must be equal whether the kind comes from
        // the sleeved or the loose stack, so a sleeve adds no value.
        check(CardValue.price(LocalDate.of(2001, 1, 1), charizard(), CardItem.variantOf(card),
                        CardValue.kind(sleeved))
                        == CardValue.price(LocalDate.of(2001, 1, 1), charizard(), CardItem.variantOf(card),
                        CardValue.kind(card)),
                "same price");

        // A loose card is saved as before, without the component; only a protected one carries it
        Tag plain = card.save(helper.getLevel().registryAccess());
        Tag withSleeve = sleeved.save(helper.getLevel().registryAccess());
        // Both stacks are serialised with the level's registries; the loose one must not mention
        // protection anywhere in its text, so saves of unprotected cards gain no extra data.
        check(!plain.toString().contains("protection"), "a loose card is saved as before: " + plain);
        // The protection is stored in the components compound under tcgpacks:protection, as the
        // lower-case id string.
        check(withSleeve instanceof CompoundTag t
                        && t.getCompound("components").getString("tcgpacks:protection").equals("sleeve"),
                "sleeve saved as its id: " + withSleeve);
        // Reads the saved tag back and expects an equal stack, completing the save and load round
        // trip.
        ItemStack loaded = ItemStack.parseOptional(helper.getLevel().registryAccess(), (CompoundTag) withSleeve);
        check(Protection.of(loaded) == Protection.SLEEVE && ItemStack.isSameItemSameComponents(loaded, sleeved),
                "and loads back");
        helper.succeed();
    }

    /*=========================================================================*/
    /* Grading: only a toploader ships safely                                   */
    /*=========================================================================*/

    @GameTest(template = TEMPLATE)
    public static void onlyAToploaderShipsSafely(GameTestHelper helper) {
        // The configured transit damage chance is saved and restored in finally; 0.10 gives a 10 %
        // rate to measure.
        double chance = Config.GRADING_TRANSIT_DAMAGE.get();
        try {
            Config.GRADING_TRANSIT_DAMAGE.set(0.10);
            // With 20000 samples, a 10 % rate must land between 9 % and 11 %, that is 1800 to 2200
            // hits, to pass the 0.01 tolerance below.
            int n = 20000;
            // Hit counts are indexed like ways: 0 loose, 1 sleeve, 2 toploader.
            int[] corners = new int[3];
            int[] surface = new int[3];
            Protection[] ways = {null, Protection.SLEEVE, Protection.TOPLOADER};
            for (int i = 0; i < n; i++) {
                // A card without any flaw at all, so the knocked-off half points show
                Condition c = new Condition(16, 16, 16, 16, 1000003L * i + 7, "fresh", 0);
                for (int w = 0; w < 3; w++) {
                    // Every card goes through all three ways, so the three counts compare the same
                    // cards.
                    Condition t = Grader.transit(c, ways[w]);
                    // Only corners and surface may change; centering, edges and the seed must pass
                    // through untouched.
                    check(t.centering() == c.centering() && t.edges() == c.edges() && t.seed() == c.seed(),
                            "only corners and surface");
                    // A second call with the same input must give an equal result, so shipping
                    // damage depends only on the card and its protection.
                    check(t.equals(Grader.transit(c, ways[w])), "the same card arrives the same");
                    if (t.corners() < c.corners()) {
                        // Damage lowers the stored value by exactly 1, which the messages call
                        // half a point.
                        check(t.corners() == c.corners() - 1, "half a point");
                        corners[w]++;
                    }
                    if (t.surface() < c.surface()) {
                        check(t.surface() == c.surface() - 1, "half a point");
                        surface[w]++;
                    }
                }
            }
            // The toploader keeps off all of it, a sleeve only the surface damage
            check(corners[2] == 0 && surface[2] == 0, "a toploader: nothing ever");
            // A sleeve must block every surface hit.
            check(surface[1] == 0, "a sleeve keeps the surface");
            // Corners are hit at about the configured rate both loose (w = 0) and sleeved (w = 1).
            for (int w = 0; w < 2; w++) {
                check(Math.abs((double) corners[w] / n - 0.10) < 0.01, "corners ~10 %: " + corners[w]);
            }
            check(Math.abs((double) surface[0] / n - 0.10) < 0.01, "loose surface ~10 %: " + surface[0]);

            // And with the risk off, nothing ships badly
            Config.GRADING_TRANSIT_DAMAGE.set(0.0);
            // c is used only for the final grade comparison; the loop below tries 500 seeds to
            // show that a chance of 0 never changes a loose card.
            Condition c = new Condition(16, 16, 16, 16, 42, "fresh", 0);
            for (long s = 0; s < 500; s++) {
                Condition d = new Condition(16, 16, 16, 16, s, "fresh", 0);
                check(Grader.transit(d, null).equals(d), "0 = no shipping damage");
            }
            // With the chance at 0, grading a loose card with null protection must equal the
            // three-argument grade, so the shipping step changes nothing.
            check(Grader.grade(CardRef.of(charizard()), c, LocalDate.of(2001, 1, 1), null)
                            .equals(Grader.grade(CardRef.of(charizard()), c, LocalDate.of(2001, 1, 1))),
                    "then as before");
        } finally {
            Config.GRADING_TRANSIT_DAMAGE.set(chance);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void theStationShipsAsTheCardIs(GameTestHelper helper) {
        helper.setBlock(STATION, ModBlocks.GRADING_STATION.get());
        // The block entity of the freshly placed station is cast to reach submit.
        GradingStationBlockEntity station = (GradingStationBlockEntity) helper.getBlockEntity(STATION);
        // This player gets a 10,000 dollar balance, unlike the other tests, which start with none.
        ServerPlayer player = player(helper, 10_000L);
        LocalDate day = LocalDate.of(2001, 6, 1);

        // A card in a toploader arrives without shipping damage
        ItemStack safe = CardItem.stack(charizard());
        safe.set(ModComponents.PROTECTION.get(), Protection.TOPLOADER);
        // submit takes the player, the card stack and the day and returns a result together with
        // the order; SENT is checked only for this first submission.
        GradingStationBlockEntity.Sent a = station.submit(player, safe, day);
        check(a.result() == GradingStationBlockEntity.Result.SENT, "sent: " + a.result());
        check(Protection.of(a.order().card()) == Protection.TOPLOADER, "the order holds the card as it was sent");
        // The condition and slab are read back from the stored order, so the expected grade is
        // rebuilt from what the station recorded.
        Condition ca = CardValue.condition(a.order().card());
        Slab sa = CardValue.slab(a.order().slab());
        // With a toploader, the slab must equal the plain three-argument grade of the recorded
        // condition, meaning no shipping damage was applied.
        check(sa.equals(Grader.grade(CardRef.of(charizard()), ca, day)), "toploader: no shipping damage");

        // A loose card is graded after the grader's shipping step
        ItemStack loose = CardItem.stack(charizard());
        GradingStationBlockEntity.Sent b = station.submit(player, loose, day);
        Condition cb = CardValue.condition(b.order().card());
        Slab sb = CardValue.slab(b.order().slab());
        // A loose card's slab must equal the four-argument grade with null protection, which
        // includes transit; this holds at any configured chance because transit gives the same
        // result for the same condition.
        check(sb.equals(Grader.grade(CardRef.of(charizard()), cb, day, null)), "loose: after shipping");
        helper.succeed();
    }

    /*=========================================================================*/
    /* The album: pages grow it                                                 */
    /*=========================================================================*/

    @GameTest(template = TEMPLATE)
    public static void pagesGrowTheAlbum(GameTestHelper helper) {
        ItemStack album = new ItemStack(ModItems.BINDER_ALBUM.get());
        // These 30 page pieces feed every insert below; the number left is checked near the end.
        ItemStack pages = new ItemStack(ModItems.BINDER_PAGE.get(), 30);

        // A new album holds 90 cards
        check(BinderPageItem.capacity(album) == 90 && album.get(ModComponents.ALBUM_PAGES.get()) == null,
                "a new album: 90 cards");
        // create returns null when the set does not fit the album; base1 has 102 cards against 90
        // places.
        check(BinderSetup.create(album, BinderMode.MASTER, "base1") == null, "base1 (102) does not fit 90");

        // A page more: 108 cards, and the Master set fits
        check(BinderPageItem.insert(album, pages) == BinderPageItem.Result.ADDED
                        && pages.getCount() == 29 && BinderPageItem.capacity(album) == 108,
                "one page: 108 cards");
        // One page piece raises capacity by 18, from 90 to 108, which now holds base1's 102 cards.
        BinderData master = BinderSetup.create(album, BinderMode.MASTER, "base1");
        check(master != null, "now base1 fits as a Master set");

        // A custom album starts with 10 pages, each added page piece adds two
        ItemStack custom = new ItemStack(ModItems.BINDER_ALBUM.get());
        Binder.data(custom);
        // A custom setup of the plain album gives 10 pages of 9 sleeves each, 90 in all.
        BinderData empty = BinderSetup.create(custom, BinderMode.CUSTOM, "");
        check(empty != null && empty.pages() == 10 && Binder.sleeves(empty) == 90,
                "custom album: 10 pages");
        // The custom binder data is stored on the stack before inserting, so insert sees a custom
        // album and accepts the page.
        custom.set(ModComponents.BINDER.get(), empty);
        check(BinderPageItem.insert(custom, pages) == BinderPageItem.Result.ADDED, "a page into the custom album");
        // One piece adds two pages: 10 + 2 = 12 pages, and 12 x 9 = 108 sleeves.
        check(Binder.data(custom).pages() == 12 && Binder.sleeves(Binder.data(custom)) == 108,
                "12 pages, 108 sleeves");

        // At most 20 extra pieces; the rest stays in the stack
        for (int i = 0; i < 30; i++) {
            // Thirty more tries, but the album already holds one piece, so only 19 go in and the
            // rest are refused.
            BinderPageItem.insert(custom, pages);
        }
        // The cap is 20 extra pieces: 90 + 20 x 18 = 450 cards, and 10 + 20 x 2 = 50 pages.
        check(BinderPageItem.extra(custom) == 20 && BinderPageItem.capacity(custom) == 450
                        && Binder.data(custom).pages() == 50,
                "25 pages at most: 450 cards");
        check(BinderPageItem.insert(custom, pages) == BinderPageItem.Result.FULL, "full");
        // 30 - 1 for the first album - 1 for the custom one - 19 from the loop = 9 left, showing
        // that refused inserts take nothing.
        check(pages.getCount() == 9, "only the pages that went in were used: " + pages.getCount());

        // A Master album keeps its pages out, and the portfolio and the mod's binders do too
        ItemStack setUp = new ItemStack(ModItems.BINDER_ALBUM.get());
        // A Master setup of base2 at album size; insert answers SET_UP and takes no piece.
        setUp.set(ModComponents.BINDER.get(), BinderSetup.create(BinderItem.Size.ALBUM, BinderMode.MASTER, "base2"));
        check(BinderPageItem.insert(setUp, pages) == BinderPageItem.Result.SET_UP, "a Master album takes none");
        // Only the album item accepts pages; the portfolio and the plain binder answer
        // NOT_AN_ALBUM.
        check(BinderPageItem.insert(new ItemStack(ModItems.BINDER_PORTFOLIO.get()), pages)
                        == BinderPageItem.Result.NOT_AN_ALBUM
                        && BinderPageItem.insert(new ItemStack(ModItems.BINDER.get()), pages)
                        == BinderPageItem.Result.NOT_AN_ALBUM,
                "the portfolio and the mod's binders take none");

        // A custom album without added pages (no album_pages in the components) stays as it is
        ItemStack old = new ItemStack(ModItems.BINDER_ALBUM.get());
        // A custom album that never received a page keeps 90 places, and its saved form has no
        // album_pages entry.
        old.set(ModComponents.BINDER.get(), BinderSetup.create(BinderItem.Size.ALBUM, BinderMode.CUSTOM, ""));
        check(BinderPageItem.capacity(old) == 90 && Binder.sleeves(Binder.data(old)) == 90
                        && !old.save(helper.getLevel().registryAccess()).toString().contains("album_pages"),
                "an old album as before");

        // Through the menu: right-click on the album takes a page
        ServerPlayer player = player(helper, 0);
        // Menu slot 9 is again inventory index 9; a right-click with 3 pieces inserts exactly one
        // and leaves 2 on the cursor.
        player.getInventory().setItem(9, new ItemStack(ModItems.BINDER_ALBUM.get()));
        player.inventoryMenu.setCarried(new ItemStack(ModItems.BINDER_PAGE.get(), 3));
        player.inventoryMenu.clicked(9, 1, ClickType.PICKUP, player);
        check(BinderPageItem.extra(player.getInventory().getItem(9)) == 1
                && player.inventoryMenu.getCarried().getCount() == 2, "one page per right-click");
        helper.succeed();
    }
}
