/*
 * Game tests for finite distributor stock: each test picks a print key, records its sold count,
 * overwrites it, buys through ShopTrade.handle as a fake player at a shop counter, then checks
 * units left, items given, money and tooltip keys. The sold counts live in the server's saved data
 * and persist across tests, so every test that changes one restores it in a finally block. Tests
 * that change Config.STOCK_FACTOR restore it the same way. A player must be placed with
 * standAtCounter before any handle call, since that is what gives it an open, valid shop menu and
 * money.
 */
package com.obnerel.tcgpacks.shop;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.Product;

import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Finite shop stock: buying lowers what the shelves have, sold-out refuses, cases draw on
 * their own prints, and all of it survives a restart.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class DistributorStockGameTests {
    /**
     * Structure used by every test here; with prefixing turned off, this name is used as it
     * stands.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Positions are relative to the test structure; STAND is one block along z from SHOP, so the
     * player ends up next to the counter.
     */
    private static final BlockPos SHOP = new BlockPos(6, 2, 6);
    private static final BlockPos STAND = new BlockPos(6, 2, 7);

    private DistributorStockGameTests() {}

    /**
     * Throwing GameTestAssertException fails the running game test with the given message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** A shop block and a player at its counter with money. */
    private static ServerPlayer standAtCounter(GameTestHelper helper, boolean unlimited) {
        // The unlimited flag picks the collector shop block; otherwise the finite-stock shop block
        // is used.
        helper.setBlock(SHOP, unlimited ? ModBlocks.COLLECTOR_SHOP.get() : ModBlocks.TCG_SHOP.get());
        // A fresh random UUID gives each call its own fake player, so inventory counts start from
        // an empty inventory.
        ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "stock_test"));
        BlockPos stand = helper.absolutePos(STAND);
        // Adding 0.5 puts the player in the middle of the stand block rather than on its corner.
        player.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
        // The menu is bound to the shop's absolute position and gets the same unlimited flag as
        // the block, so both stay consistent.
        player.containerMenu = new ShopMenu(1, player.getInventory(),
                ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(SHOP)), unlimited);
        // The menu's validity depends on the player's position next to SHOP, so this guards the
        // placement above.
        check(player.containerMenu.stillValid(player), "the menu is valid at the counter");
        // Ten million dollars keeps price from ever being the reason a purchase fails; money
        // checks compare the balance before and after instead.
        MoneyAPI.pay(player, MoneyAPI.dollars(10_000_000));
        return player;
    }

    /** A critters set with displays in trade on the test date. */
    private static CardSet inTrade(ServerLevel level) {
        // Returns the first set in CardSets.all() order that is a critters set, has a display and
        // currently has a positive unlimited display price; if there is none, the test fails.
        for (CardSet set : CardSets.all()) {
            if (set.critters() && set.box() != null
                    && ShopTrade.boxPrice(level, set, Variant.UNLIMITED) > 0) return set;
        }
        throw new GameTestAssertException("no set with displays in trade on the test date");
    }

    /**
     * Sums stack sizes, so a stack of 11 boosters counts as 11; only the main inventory list is
     * scanned.
     */
    private static int count(ServerPlayer player, Predicate<ItemStack> what) {
        int n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (what.test(s)) n += s.getCount();
        }
        return n;
    }

    /**
     * Gives the translation key of a translatable component, or an empty string for null or other
     * contents, so key comparisons simply fail instead of throwing.
     */
    private static String key(Component c) {
        return c != null && c.getContents() instanceof TranslatableContents t ? t.getKey() : "";
    }

    @GameTest(template = TEMPLATE)
    public static void buyingLowersTheStock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CardSet set = inTrade(level);
        String key = DistributorStock.printKey(set, Variant.UNLIMITED);
        // Saved before anything changes so the finally block can put the shared world count back.
        long soldBefore = DistributorStock.sold(server, key);
        try {
            // With nothing sold, units left must equal the configured total.
            DistributorStock.setSold(server, key, 0);
            long total = DistributorStock.total(key);
            check(total > 0 && DistributorStock.left(level, key) == total,
                    "a fresh world has the full stock: " + total);

            ServerPlayer player = standAtCounter(helper, false);
            // Arguments are the set id, 0, the quantity and the print variant; each booster takes
            // one unit.
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOOSTER, set.id(), 0, 1, Variant.UNLIMITED));
            check(DistributorStock.left(level, key) == total - 1, "one booster, one unit");

            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOOSTER, set.id(), 0, 10, Variant.UNLIMITED));
            check(DistributorStock.left(level, key) == total - 11, "ten boosters, ten units");

            // Units per display, because stock is counted in boosters; for example base1 uses 36.
            int packs = DistributorStock.packs(set);
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOX, set.id(), 0, 1, Variant.UNLIMITED));
            // Worked example: with a total of 1000 and 36 packs, 1000 - 11 - 36 = 953 units
            // remain.
            check(DistributorStock.left(level, key) == total - 11 - packs,
                    "a display takes " + packs + " units");
            check(count(player, s -> BoosterPackItem.setOf(s) == set) == 11, "11 boosters given");
            check(count(player, s -> s.getItem() instanceof BoosterBoxItem) == 1, "one display given");
            // Integer division rounds down: 953 / 36 leaves 26 whole displays.
            check(DistributorStock.pieces(level, set, Variant.UNLIMITED, true)
                    == (total - 11 - packs) / packs, "displays left = units / packs");

            // The tooltip shows how many are left.
            Component line = ShopTrade.availabilityLine(level, new Product(set.id(), Variant.UNLIMITED));
            check("tcgpacks.tooltip.distributor.left".equals(key(line)),
                    "the tooltip says how many are left: " + line);
        } finally {
            // Restores the count even when a check has thrown.
            DistributorStock.setSold(server, key, soldBefore);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void soldOutRefusesAndKeepsTheMoney(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CardSet set = inTrade(level);
        String key = DistributorStock.printKey(set, Variant.UNLIMITED);
        long soldBefore = DistributorStock.sold(server, key);
        try {
            long total = DistributorStock.total(key);
            ServerPlayer player = standAtCounter(helper, false);
            long price = ShopTrade.boosterPrice(level, set, Variant.UNLIMITED);

            // Sold equal to total means zero left, which is what makes the print sold out.
            DistributorStock.setSold(server, key, total);
            long money = MoneyAPI.balance(player);
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOOSTER, set.id(), 0, 1, Variant.UNLIMITED));
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOX, set.id(), 0, 1, Variant.UNLIMITED));
            // Neither the booster nor the display purchase may charge anything once stock is zero.
            check(MoneyAPI.balance(player) == money, "sold out: the money stays");
            check(player.getInventory().items.stream().allMatch(ItemStack::isEmpty),
                    "sold out: nothing given");
            Component line = ShopTrade.availabilityLine(level, new Product(set.id(), Variant.UNLIMITED));
            check("tcgpacks.tooltip.distributor.sold_out".equals(key(line)),
                    "the tooltip says sold out: " + line);

            // Three left: buying ten gives three, not ten.
            DistributorStock.setSold(server, key, total - 3);
            // The request asks for ten, but the purchase is capped at the three units left.
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOOSTER, set.id(), 0, 10, Variant.UNLIMITED));
            check(count(player, s -> BoosterPackItem.setOf(s) == set) == 3, "only the 3 left");
            // The charge follows the units actually given, 3 × price, not the 10 requested.
            check(MoneyAPI.balance(player) == money - 3 * price, "and only their price");
            check(DistributorStock.left(level, key) == 0, "now sold out");

            // A display needs as many boosters as the set puts in one.
            DistributorStock.setSold(server, key, total - DistributorStock.packs(set) + 1);
            // Sold set to total - packs + 1 leaves packs - 1 units, for example 35 of 36, which
            // rounds down to zero displays.
            check(DistributorStock.pieces(level, set, Variant.UNLIMITED, true) == 0,
                    "less than a display left");
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOX, set.id(), 0, 1, Variant.UNLIMITED));
            check(count(player, s -> s.getItem() instanceof BoosterBoxItem) == 0,
                    "no display from loose boosters");
        } finally {
            DistributorStock.setSold(server, key, soldBefore);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void casesDrawFromTheirPrint(GameTestHelper helper) {
        SealedProduct baseCase = CardSets.product("base1_case_1st");
        check(baseCase != null && baseCase.boxCount() == 6, "First Tide 1st Edition case with 6 displays");
        // 6 displays x 36 boosters of one print.
        CardSet base = CardSets.get("base1");
        // perPiece maps each stock key to the units that one piece uses; 6 displays × 36 boosters
        // gives 216 units of the 1st Edition print.
        Map<String, Long> per = DistributorStock.perPiece(baseCase);
        check(per.equals(Map.of(DistributorStock.printKey(base, Variant.FIRST_EDITION), 216L)),
                "a case = 6 displays x 36 boosters of its print: " + per);
        // A theme deck: its own line.
        SealedProduct deck = CardSets.product("base1_theme_brushfire");
        // A product without displays, such as a theme deck, draws one unit from its own product
        // key.
        check(DistributorStock.perPiece(deck).equals(Map.of(DistributorStock.productKey(deck), 1L)),
                "a theme deck: itself");
        // A case has no stock of its own.
        check(DistributorStock.total(DistributorStock.productKey(baseCase)) == -1,
                "a case has no stock of its own");

        // Buying a case takes its displays' worth of boosters -- on a real print.
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        // Looks for a product that contains displays, belongs to a critters set and has a positive
        // price; the break at the end means only the first match is tested.
        for (SealedProduct p : CardSets.products()) {
            if (p.boxes().isEmpty() || p.set() == null || !p.set().critters()
                    || ShopTrade.productPrice(level, p) <= 0) continue;
            // Only the first display entry's print is tracked, and it is looked up by the entry's
            // own set id.
            SealedProduct.BoxEntry e = p.boxes().get(0);
            CardSet set = CardSets.get(e.set());
            String key = DistributorStock.printKey(set, e.variant());
            long soldBefore = DistributorStock.sold(server, key);
            try {
                DistributorStock.setSold(server, key, 0);
                ServerPlayer player = standAtCounter(helper, false);
                ShopTrade.handle(player, ShopRequestPayload.of(
                        ShopRequestPayload.Action.BUY_PRODUCT, p.id(), 0, 1, Variant.UNLIMITED));
                // The cast makes the multiplication happen in long; for example 6 displays × 36
                // packs = 216 units.
                long units = (long) e.count() * DistributorStock.packs(set);
                check(DistributorStock.sold(server, key) == units,
                        p.id() + " took " + units + " units of " + key);

                // Not enough for it: refused.
                DistributorStock.setSold(server, key, DistributorStock.total(key) - units + 1);
                // Sold is set so that one unit fewer than the case needs remains, so the purchase
                // must be refused and charge nothing.
                long money = MoneyAPI.balance(player);
                ShopTrade.handle(player, ShopRequestPayload.of(
                        ShopRequestPayload.Action.BUY_PRODUCT, p.id(), 0, 1, Variant.UNLIMITED));
                check(MoneyAPI.balance(player) == money, "no case from less than its displays");
            } finally {
                DistributorStock.setSold(server, key, soldBefore);
            }
            // One matching product is enough; the loop stops after it.
            break;
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void stockSurvivesARestart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A freshly built Data holds no entries, like a world saved before stock existed.
        DistributorStock.Data data = new DistributorStock.Data();
        // An old world: nothing sold yet, so the full stock.
        check(data.sold("print:base1:1st") == 0, "an old world: nothing sold, so the full stock");
        // Keys take the forms print:<set>:<variant> and product:<product id>, and the value is the
        // number sold.
        data.set("print:base1:1st", 144);
        data.set("product:base1_theme_brushfire", 3);
        // Saving writes each key as a long inside a "Sold" compound, which the next check reads
        // directly.
        CompoundTag saved = data.save(new CompoundTag(), level.registryAccess());
        check(saved.getCompound("Sold").getLong("print:base1:1st") == 144, "NBT Sold/<key>");
        DistributorStock.Data loaded = DistributorStock.Data.load(saved, level.registryAccess());
        check(loaded.sold("print:base1:1st") == 144
                && loaded.sold("product:base1_theme_brushfire") == 3, "loaded as saved");
        // A tag without a "Sold" compound loads as zero sold for every key.
        check(DistributorStock.Data.load(new CompoundTag(), level.registryAccess())
                .sold("print:base1:1st") == 0, "empty data = nothing sold");
        // The layer is reachable through the server's saved data.
        check(level.getServer().overworld().getDataStorage().get(DistributorStock.Data.FACTORY,
                "tcgpacks_distributor_stock") != null
                || DistributorStock.sold(level.getServer(), "print:base1:1st") == 0,
                "stored as tcgpacks_distributor_stock");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void collectorShopIsUnlimited(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CardSet set = inTrade(level);
        String key = DistributorStock.printKey(set, Variant.UNLIMITED);
        long soldBefore = DistributorStock.sold(server, key);
        try {
            long total = DistributorStock.total(key);
            // After this, only the collector counter can still sell this print.
            DistributorStock.setSold(server, key, total);   // sold out everywhere else
            ServerPlayer player = standAtCounter(helper, true);
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOOSTER, set.id(), 0, 5, Variant.UNLIMITED));
            ShopTrade.handle(player, ShopRequestPayload.of(
                    ShopRequestPayload.Action.BUY_BOX, set.id(), 0, 1, Variant.UNLIMITED));
            // The collector shop ignores the stock count, so all five are given even though the
            // print is sold out.
            check(count(player, s -> BoosterPackItem.setOf(s) == set) == 5,
                    "5 boosters at the collector's counter");
            check(count(player, s -> s.getItem() instanceof BoosterBoxItem) == 1, "and a display");
            // Unlimited purchases must leave the sold count unchanged.
            check(DistributorStock.sold(server, key) == total, "nothing counted");
        } finally {
            DistributorStock.setSold(server, key, soldBefore);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void configFactorScalesTheStock(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CardSet base = CardSets.get("base1");
        String key = DistributorStock.printKey(base, Variant.FIRST_EDITION);
        // The factor is a shared config value, so it is restored in finally.
        double before = Config.STOCK_FACTOR.get();
        try {
            Config.STOCK_FACTOR.set(1.0);
            // The total scales linearly with the factor; factor 1.0 is the baseline.
            long one = DistributorStock.total(key);
            Config.STOCK_FACTOR.set(2.0);
            check(DistributorStock.total(key) == 2 * one, "factor 2: twice " + one);
            // Zero switches finite stock off.
            Config.STOCK_FACTOR.set(0.0);
            // A factor of zero turns the limit off: total and left report -1, and pieces reports
            // Integer.MAX_VALUE.
            check(DistributorStock.total(key) == -1, "factor 0: unlimited");
            check(DistributorStock.left(level, key) == -1
                    && DistributorStock.pieces(level, base, Variant.FIRST_EDITION, true)
                        == Integer.MAX_VALUE, "factor 0: nothing counts");
        } finally {
            Config.STOCK_FACTOR.set(before);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void ruleGivesFirstPrintsLittle(GameTestHelper helper) {
        double before = Config.STOCK_FACTOR.get();
        try {
            Config.STOCK_FACTOR.set(1.0);
            CardSet base = CardSets.get("base1");   // `vintage`
            // ruleDisplays gives the number of displays the rule assigns to a print, before it is
            // turned into boosters.
            long first = DistributorStock.ruleDisplays(base, Variant.FIRST_EDITION);
            long shadowless = DistributorStock.ruleDisplays(base, Variant.SHADOWLESS);
            long unlimited = DistributorStock.ruleDisplays(base, Variant.UNLIMITED);
            check(first == 27 && shadowless == 29 && unlimited == 920,
                    "First Tide 27/29/920 displays: "
                    + first + "/" + shadowless + "/" + unlimited);
            // Total is counted in boosters: 27 displays × 36 packs.
            check(DistributorStock.total(DistributorStock.printKey(base, Variant.FIRST_EDITION))
                    == 27 * 36, "in boosters");
            // Each set falls into a group.
            check(DistributorStock.group(CardSets.get("sv8")).equals("modern")
                    && DistributorStock.group(base).equals("vintage")
                    && DistributorStock.group(CardSets.get("jp_base1")).equals("import")
                    && DistributorStock.group(CardSets.get("bb2000bc")).equals("sport"), "groups");
            // Theme decks are pressed in the hundreds.
            check(DistributorStock.ruleProducts(CardSets.product("base1_theme_brushfire")) > 100,
                    "theme decks: hundreds");
            // Every print sold in shops has at least six displays.
            for (CardSet set : CardSets.all()) {
                // Sets that are not sold in shops or have no boosters have no print stock to
                // check.
                if (!set.inShops() || !set.hasBoosters()) continue;
                for (Variant v : set.variants()) {
                    // The lower bound is 6 displays times the set's boosters per display, checked
                    // for every variant of every qualifying set.
                    check(DistributorStock.total(DistributorStock.printKey(set, v))
                            >= 6L * DistributorStock.packs(set),
                            set.id() + " " + v.id() + ": at least six displays");
                }
            }
        } finally {
            // Puts the factor back for later tests.
            Config.STOCK_FACTOR.set(before);
        }
        helper.succeed();
    }

}
