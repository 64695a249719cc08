/*
 * These tests drive a booted game host through the distributor counters and the collector shop.
 * Each test sets the calendar day through the level's day time, places a counter with the player
 * and opens its ShopScreen. It then presses screen buttons or sends ShopRequestPayload packets
 * directly, and syncs so the server handles the request before the test checks inventory, account
 * balance, distributor stock and the last drawn result line. Balance, day time, inventory and
 * stock are saved or refilled around every test, so no test depends on another's leftovers.
 */
package com.obnerel.tcgpacks.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.shop.client.ShopScreen;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import host.Start;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs D1-D3: the distributor counters, furnishings and the distributor's stock. */
class ShopJobsTest {

    /**
     * The host is booted once for the class and shared by every test. LEVEL is its overworld,
     * where all block and day-time changes land.
     */
    private static final Start S = Start.boot();
    private static final ServerLevel LEVEL = S.server.overworld();
    /**
     * The print, base1 in the 1st variant, whose price and stock d1, d3 and the stock rules
     * follow.
     */
    private static final CardSet BASE1 = CardSets.get("base1");
    private static final Variant FIRST = Variant.byId("1st");

    /**
     * Recorded before each test so cleanUp can restore them exactly.
     */
    private long balance;
    private long dayTime;

    /**
     * Refilling all stock here gives each test full stock whatever ran before, which d1 and d3
     * rely on when they measure what a purchase drew.
     */
    @BeforeEach
    void ready() {
        balance = MoneyAPI.balance(S.player);
        dayTime = LEVEL.getDayTime();
        S.player.getInventory().clearContent();
        S.player.setGameMode(GameType.SURVIVAL);
        S.player.clearReceivedMessages();
        S.command("tcgstock refill all");
    }

    /**
     * The screen is closed and shift released before anything else, because a shift still held
     * would make the next test's buy take sixteen.
     */
    @AfterEach
    void cleanUp() {
        S.player.closeContainer();
        S.client.setScreen(null);
        S.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        S.player.getInventory().clearContent();
        setMoney(balance);
        LEVEL.setDayTime(dayTime);
        S.command("tcgstock refill all");
        // The final sync lets the client's copy of the refilled stock catch up with the server's.
        S.sync();
    }

    // ---- helpers ----

    private static void day(LocalDate date) {
        // The number of days since CalendarAPI.START, times DAY_TICKS, is the day time at the
        // start of that date. For a date ten days after START this gives 10 * DAY_TICKS. Prices
        // depend on the day: collectorShopIgnoresDatesAndStock shows boosterPrice at -1 on a late
        // day.
        LEVEL.setDayTime((date.toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        S.sync();
    }

    /**
     * Charges or pays only the difference, so the balance ends at exactly cents. For example, 500
     * with a target of 200 charges 300. An equal balance is left alone.
     */
    private static void setMoney(long cents) {
        long now = MoneyAPI.balance(S.player);
        if (now > cents) MoneyAPI.charge(S.player, now - cents);
        else if (now < cents) MoneyAPI.pay(S.player, cents - now);
    }

    /** Places a counter from its item on stone at x, 64, 10 and opens it with a bare hand. */
    private static void placeAndOpen(int x, Item counter) {
        // The block above the stone is cleared so the placement cannot be blocked. The player
        // stands two blocks south, facing north (yaw 180), and places onto the stone's top face.
        BlockPos floor = new BlockPos(x, 63, 10);
        LEVEL.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
        LEVEL.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        S.player.moveTo(x + 0.5, 64, 12.5, 180f, 0f);
        S.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(counter));
        S.useItemOn(floor, Direction.UP);
        S.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        open(floor.above());
    }

    private static void open(BlockPos pos) {
        S.useItemOn(pos, Direction.SOUTH);
        assertInstanceOf(ShopScreen.class, S.client.screen);
    }

    /**
     * Renders the current screen into a recording GuiGraphics with the mouse at 0,0 and returns
     * every string drawn, in order.
     */
    private static List<String> drawn() {
        GuiGraphics g = new GuiGraphics();
        S.client.screen.render(g, 0, 0, 1f);
        return g.drawnStrings();
    }

    /**
     * Labels are compared whole against the given key, so "tcgpacks.shop.buy" does not match a
     * longer key.
     */
    private static List<Button> buttons(String key) {
        return S.client.screen.renderables.stream().filter(r -> r instanceof Button b
                && b.getMessage().getString().equals(key)).map(r -> (Button) r).toList();
    }

    /** Presses the first buy button; the server reads the request on its next turn. */
    private static void buy() {
        // get(0) throws if the open screen has no buy button, which fails the test at once.
        buttons("tcgpacks.shop.buy").get(0).onPress();
        S.sync();
    }

    private static void tab(String name) {
        buttons("tcgpacks.shop.tab." + name).get(0).onPress();
    }

    /**
     * Adds counts across all main-inventory stacks, so packs split over several slots still total
     * correctly, as with the 17 in d1.
     */
    private static int count(Item item) {
        int n = 0;
        for (ItemStack s : S.player.getInventory().items) if (s.is(item)) n += s.getCount();
        return n;
    }

    /**
     * The result message is taken to be the last string drawn. An empty render would throw here.
     */
    private static String result() {
        List<String> lines = drawn();
        return lines.get(lines.size() - 1);
    }

    // ---- the jobs ----

    /** D1: the critter counter sells its boosters, boxes and products at wholesale, from the account then cash. */
    @Test
    void d1BuyBoostersBoxesAndProductsAtTheCounters() {
        // A day on which the base1 1st print is on sale, so its price is positive.
        day(LocalDate.of(1999, 2, 1));
        placeAndOpen(300, ModBlocks.TCG_SHOP_ITEM.get());
        long pack = ShopTrade.boosterPrice(LEVEL, BASE1, FIRST);
        assertTrue(pack > 0);
        assertTrue(drawn().contains(MoneyAPI.format(pack)));

        // One pack: the account pays what it holds, carried cash the rest.
        setMoney(pack - 100);
        MoneyAPI.cash(500).forEach(S.player.getInventory()::add);
        buy();
        assertEquals(1, count(ModItems.BOOSTER_PACK.get()));
        assertEquals(0, MoneyAPI.balance(S.player));
        assertEquals(400, MoneyAPI.cashCarried(S.player));
        assertTrue(result().startsWith("tcgpacks.shop.result.bought_cash"));

        // Shift buys sixteen; the stock goes down by what was taken.
        String key = DistributorStock.printKey(BASE1, FIRST);
        // Stock before the shift purchase, so the draw of sixteen can be checked against it.
        long left = DistributorStock.left(S.server, key);
        setMoney(100_000_00);
        // Holding left shift makes one buy take sixteen packs: 1 + 16 = 17 in inventory.
        S.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        buy();
        S.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertEquals(17, count(ModItems.BOOSTER_PACK.get()));
        assertEquals(left - 16, DistributorStock.left(S.server, key));
        // Paid from the account alone. For example, with pack = 250 the balance ends at 10_000_000
        // - 4_000.
        assertEquals(100_000_00 - 16 * pack, MoneyAPI.balance(S.player));

        // A box, then a sealed product, from their tabs.
        tab("boxes");
        buy();
        assertEquals(1, count(ModItems.BOOSTER_BOX.get()));
        // A box draws packs(BASE1) from the same print's stock, on top of the sixteen already
        // taken.
        assertEquals(left - 16 - DistributorStock.packs(BASE1), DistributorStock.left(S.server, key));
        tab("products");
        long before = MoneyAPI.balance(S.player);
        buy();
        assertEquals(1, count(ModItems.SEALED_PRODUCT.get()));
        assertTrue(before > MoneyAPI.balance(S.player));
        // The result is "bought[" rather than "bought_cash", because the account covered the whole
        // price.
        assertTrue(result().startsWith("tcgpacks.shop.result.bought["));

        // Too little money: nothing changes hands and the screen says so.
        setMoney(0);
        S.player.getInventory().clearContent();
        tab("boosters");
        buy();
        assertEquals(0, count(ModItems.BOOSTER_PACK.get()));
        assertTrue(result().startsWith("tcgpacks.shop.result.no_money"));
    }

    /** D2: the critter counter's binder and furnishing tabs sell at their prices. */
    @Test
    void d2BuyBindersAndFurnishings() {
        day(LocalDate.of(1999, 2, 1));
        placeAndOpen(305, ModBlocks.TCG_SHOP_ITEM.get());
        setMoney(100_000_00);
        tab("binders");
        buy();
        assertTrue(S.player.getInventory().items.stream().anyMatch(s -> s.is(ModItems.BINDER.get())));
        assertTrue(result().startsWith("tcgpacks.shop.result.bought"));

        tab("furnishings");
        // The first furnishing entry is bought, and its displayed and charged price both come from
        // FurnishingPrices.
        Furnishing.Entry first = Furnishing.all().get(0);
        long price = FurnishingPrices.priceCents(first);
        assertTrue(drawn().contains(MoneyAPI.format(price)));
        long before = MoneyAPI.balance(S.player);
        buy();
        assertEquals(1, count(first.item().get()));
        assertEquals(before - price, MoneyAPI.balance(S.player));

        // The free bulk box is handed over for nothing.
        PacketDistributor.sendToServer(ShopRequestPayload.of(ShopRequestPayload.Action.BUY_FURNISHING,
                "bulk_box", 0, 2, Variant.UNLIMITED));
        S.sync();
        assertEquals(2, count(ModBlocks.BULK_BOX_ITEM.get()));
        assertTrue(result().startsWith("tcgpacks.shop.result.taken"));
    }

    /** D3: the stock is the world's, saved and sent to clients; the command shows, sets and refills it. */
    @Test
    void d3FiniteStockAndTheStockCommand() {
        String key = DistributorStock.printKey(BASE1, FIRST);
        long total = DistributorStock.total(key);
        // Right after a refill the show line lists the print's total twice, as both left and
        // total.
        assertTrue(S.command("tcgstock show base1").get(0).contains(", 1st, " + total + ", " + total + ", "));
        List<String> set = S.command("tcgstock set base1 1st 30");
        assertTrue(set.get(0).startsWith("tcgpacks.command.stock.changed"));
        // The client level reports the same 30, so a set is sent to clients as well as stored.
        assertEquals(30, DistributorStock.left(S.server, key));
        assertEquals(30, DistributorStock.left(S.client.level, key));
        // The data stores the amount sold: total - 25 sold leaves 25. Posting a login event makes
        // the server send the stock again, and the client then reads 25.
        DistributorStock.data(S.server).set(key, total - 25);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent(S.player));
        assertEquals(25, DistributorStock.left(S.client.level, key));
        // total - 30 sold leaves 30, the amount the save and the oversized buy below work with.
        DistributorStock.data(S.server).set(key, total - 30);

        // Saved with the world: the data reads back what was sold.
        CompoundTag saved = DistributorStock.data(S.server).save(new CompoundTag(), S.server.registryAccess());
        assertEquals(total - 30, DistributorStock.Data.load(saved, S.server.registryAccess()).sold(key));

        // Buying more than is left sells what there is; then it is sold out.
        day(LocalDate.of(1999, 2, 1));
        placeAndOpen(310, ModBlocks.TCG_SHOP_ITEM.get());
        setMoney(100_000_00);
        // Asks for 64 with only 30 left. All 30 are sold, the client sees 0, and the next buy
        // reports sold out.
        PacketDistributor.sendToServer(ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER,
                "base1", 0, 64, FIRST));
        S.sync();
        assertEquals(30, count(ModItems.BOOSTER_PACK.get()));
        assertEquals(0, DistributorStock.left(S.client.level, key));
        buy();
        assertTrue(result().startsWith("tcgpacks.shop.result.sold_out"));

        assertTrue(S.command("tcgstock refill base1 1st").get(0).startsWith("tcgpacks.command.stock.refilled"));
        assertEquals(total, DistributorStock.left(S.client.level, key));
        assertTrue(S.command("tcgstock show product base1_theme_brushfire").get(0)
                .startsWith("tcgpacks.command.stock.product"));
        // An unknown variant is answered with the list of the set's known variants.
        assertEquals(List.of("tcgpacks.command.stock.unknown_print[base1, holo, 1st, shadowless, unlimited]"),
                S.command("tcgstock show base1 holo"));
    }

    // ---- the rules ----

    /** Each counter opens its screen with its own game's goods only; a request for another game's packs is ignored. */
    @Test
    void countersSellOnlyTheirOwnGames() {
        // Each counter is placed at its own x (315, 316, 317) on a day its set is on sale.
        record Counter(Item item, TcgShopBlock.Counter kind, LocalDate day, String set) {}
        int x = 315;
        setMoney(100_000_00);
        for (Counter c : List.of(
                new Counter(ModBlocks.SPORTS_DISTRIBUTOR_ITEM.get(), TcgShopBlock.Counter.SPORT, LocalDate.of(2000, 8, 1), "bb2000bc"),
                new Counter(ModBlocks.DUEL_DISTRIBUTOR_ITEM.get(), TcgShopBlock.Counter.DUEL, LocalDate.of(2002, 5, 10), "duel_lob"),
                new Counter(ModBlocks.ARCANE_DISTRIBUTOR_ITEM.get(), TcgShopBlock.Counter.ARCANE, LocalDate.of(1993, 8, 10), "arcane_lea"))) {
            day(c.day());
            S.player.getInventory().clearContent();
            placeAndOpen(x++, c.item());
            assertEquals(c.kind(), ((ShopScreen) S.client.screen).getMenu().counter());
            // Each counter's screen shows exactly three tab buttons.
            assertEquals(3, S.client.screen.renderables.stream().filter(r -> r instanceof Button b
                    && b.getMessage().getString().startsWith("tcgpacks.shop.tab.")).count());
            // Across all sets, ShopTrade.sells holds for the counter's own set and no other.
            for (CardSet set : CardSets.all()) assertEquals(set.id().equals(c.set()), ShopTrade.sells(c.kind(), set));
            // A base1 booster and a pallet furnishing, both requested from a non-critter counter.
            // Both are ignored and the inventory stays empty.
            PacketDistributor.sendToServer(ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER,
                    "base1", 0, 1, Variant.UNLIMITED));
            PacketDistributor.sendToServer(ShopRequestPayload.of(ShopRequestPayload.Action.BUY_FURNISHING,
                    "pallet", 0, 1, Variant.UNLIMITED));
            S.sync();
            assertEquals(0, S.player.getInventory().items.stream().filter(st -> !st.isEmpty()).count());
            buy();
            // The buy button sells the counter's own set: slot 0 holds a pack whose BOOSTER_SET
            // component is that set's id.
            assertEquals(c.set(), S.player.getInventory().getItem(0).get(com.obnerel.tcgpacks.registry.ModComponents.BOOSTER_SET.get()));
            S.player.closeContainer();
        }
    }

    /** The collector shop sells what is out of the stores on the day and draws no stock. */
    @Test
    void collectorShopIgnoresDatesAndStock() {
        day(LocalDate.of(2010, 1, 1));
        // On this day the distributor price is -1, yet the collector shop still sells three packs
        // below.
        assertEquals(-1, ShopTrade.boosterPrice(LEVEL, BASE1, FIRST));
        BlockPos pos = new BlockPos(320, 64, 10);
        // The shop is set directly as a block, and the player is moved near it before the open
        // click.
        LEVEL.setBlockAndUpdate(pos, ModBlocks.COLLECTOR_SHOP.get().defaultBlockState());
        S.player.moveTo(320.5, 64, 12.5);
        open(pos);
        setMoney(100_000_00);
        String key = DistributorStock.printKey(BASE1, FIRST);
        // With stock at 0 the buy still succeeds, and stock stays 0, so the collector shop draws
        // none.
        S.command("tcgstock set base1 1st 0");
        PacketDistributor.sendToServer(ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER,
                "base1", 0, 3, FIRST));
        S.sync();
        assertEquals(3, count(ModItems.BOOSTER_PACK.get()));
        assertEquals(0, DistributorStock.left(S.server, key));
    }

    /** Stock: a whole take or none, a capped take stops at the total, pieces by the thinnest line; factor 0 is unlimited. */
    @Test
    void stockAndFurnishingRules() {
        String key = DistributorStock.printKey(BASE1, FIRST);
        S.command("tcgstock set base1 1st 100");
        // A per-piece map for a box (true). With 100 left, the pieces that fit are 100 /
        // packs(BASE1).
        java.util.Map<String, Long> box = DistributorStock.perPiece(BASE1, FIRST, true);
        assertEquals(100 / DistributorStock.packs(BASE1), DistributorStock.pieces(LEVEL, box));
        // take is all or nothing: three boxes do not fit, so stock stays at 100. takeUpTo then
        // takes what fits and leaves 0.
        assertFalse(DistributorStock.take(LEVEL, box, 3));
        assertEquals(100, DistributorStock.left(S.server, key));
        DistributorStock.takeUpTo(LEVEL, box, 3);
        assertEquals(0, DistributorStock.left(S.server, key));

        // The factors are saved and restored in finally, so a failed assertion cannot leak changed
        // config into later tests.
        double stock = Config.STOCK_FACTOR.get();
        double furnishing = Config.FURNISHING_FACTOR.get();
        Config.STOCK_FACTOR.set(0.0);
        Config.FURNISHING_FACTOR.set(2.0);
        try {
            assertEquals(DistributorStock.UNLIMITED, DistributorStock.left(S.server, key));
            assertEquals(List.of("tcgpacks.command.stock.unlimited"), S.command("tcgstock show base1"));
            // A furnishing factor of 2 doubles list prices (2500_00 becomes 5000_00), while the
            // free bulk box stays at 0.
            assertEquals(2 * 2500_00, FurnishingPrices.priceCents(Furnishing.byName("tcg_shop")));
            assertEquals(2 * 40_00, FurnishingPrices.priceCents(Furnishing.byName("play_table")));
            assertEquals(0, FurnishingPrices.priceCents(Furnishing.byName("bulk_box")));
        } finally {
            Config.STOCK_FACTOR.set(stock);
            Config.FURNISHING_FACTOR.set(furnishing);
        }
    }
}
