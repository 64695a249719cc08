/*
 * Game tests for the trading customer. Each world test builds the shared store, stocks the shelf
 * with boosters, opens trading through the sign and spawns a customer set up as a trader who
 * offers two fixed cards plus a cash sum. Its checks are deferred through whenWaiting until she
 * stands in the wait_owner state, and they compare shelf count, the owner's card count and the
 * sign account balance before and after Trader.act. The tests show that a positive cash sum lands
 * in the account and a negative one is paid out of it. Two tests call Trader's pure helpers with
 * seeded random sources, so their results repeat.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The trader: a customer who offers her cards for a booster. Exactly what she
 * asks and what a trade moves is checked here.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class TraderGameTests {

    /**
     * Only static test methods are used, so the holder is never instantiated.
     */
    private TraderGameTests() {
    }

    private static ServerPlayer owner(GameTestHelper helper, String name) {
        // Each call makes a new random UUID, so an owner and a stranger built here are distinct
        // players even on the same level.
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    private static ItemStack booster() {
        // Every call builds the same set, variant and seed, so Product.of on a fresh booster
        // matches the stacks already on the shelf, as the sold-meanwhile test relies on.
        return BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 9L);
    }

    private static List<ItemStack> goods() {
        CardData first = CardSets.card("base1", 4);
        CardData second = CardSets.card("base1", 58);
        // These are the two cards the owner must hold after a trade, which is why the trade tests
        // expect a card count of exactly 2.
        return List.of(CardItem.stack(first), CardItem.stack(second));
    }

    /** Open trading with the given number of boosters on the shelf, and spawn the trader. */
    private static CitizenEntity trader(GameTestHelper helper, ServerPlayer owner, int boosters, long cash) {
        // The store must be built first so that the sign and shelf block entities exist before
        // they are cast.
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // The owner is set before stocking and toggling. The check below fails the test with the
        // scan status if the sign did not open.
        sign.setOwner(owner);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        for (int i = 0; i < boosters; i++) {
            shelf.insert(booster());
        }
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());
        // She spawns outside and heads for the sign. A null result fails the test at once instead
        // of later in setup.
        CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        StoreGameTests.check(c != null, "customer role missing");
        // She is given the fixed goods, a value of 1000, the booster as the wanted product, the
        // caller's cash sum and a casual haggle.
        Trader.setup(level, c, goods(), 1000L, Product.of(booster()), cash, Haggle.Kind.CASUAL);
        // Setup must leave her a trader only, not also a seller or a collector.
        StoreGameTests.check(Trader.is(c) && !Seller.is(c) && !Customer.isCollector(c), "she is a trader");
        return c;
    }

    private static void near(ServerPlayer player, Entity c) {
        // The player is put one block along x from her. The stranger is placed the same way, so
        // the two accepts differ only in who acts.
        player.moveTo(c.getX() + 1.0, c.getY(), c.getZ());
    }

    private static int cards(ServerPlayer player) {
        // Only the main inventory list is counted, summing stack sizes. One stack of two cards
        // gives 2.
        int n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.getItem() instanceof CardItem) {
                n += s.getCount();
            }
        }
        return n;
    }

    /** Run the checks once the trader waits for the owner, then discard her. */
    private static void whenWaiting(GameTestHelper helper, CitizenEntity c, Runnable then) {
        // A one-element array lets the lambda change the flag, so the checks run a single time
        // although succeedWhen polls every tick.
        boolean[] done = {false};
        helper.succeedWhen(() -> {
            if (!done[0]) {
                // Throwing here makes the poll retry on the next tick while she is still walking,
                // until the test's timeout.
                if (!"wait_owner".equals(Customer.state(c))) {
                    throw new GameTestAssertException("waiting for the trader beside the register, state "
                            + Customer.state(c));
                }
                then.run();
                // The flag is set only after the checks finish, so a failing check is thrown again
                // on later polls.
                done[0] = true;
            }
            // She is discarded on the poll that succeeds, so no trader is left in the world after
            // the test.
            c.discard();
        });
    }

    // ------------------------------------------------------------------
    // Accepting moves one booster and her cards, exactly once.
    // ------------------------------------------------------------------

    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void tradeMovesExactlyOnce(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "trade_owner");
        ServerLevel level = helper.getLevel();
        // Two boosters are stocked and she adds 150 in cash, which the account must gain.
        CitizenEntity c = trader(helper, owner, 2, 150L);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        whenWaiting(helper, c, () -> {
            // As a trader she must not have put anything in her cart.
            StoreGameTests.check(Customer.cart(level, c).isEmpty(), "she took nothing off the shelves");
            ServerPlayer stranger = owner(helper, "trade_stranger");
            near(stranger, c);
            // The stranger stands as close as the owner will, yet the accept is INVALID.
            StoreGameTests.check(Trader.act(level, stranger, c, Trader.Action.ACCEPT) == Trader.Result.INVALID,
                    "only the owner trades");
            near(owner, c);
            // The baseline is read after her arrival, so only the trade itself is measured.
            long before = MoneyAPI.balance(level.getServer(), sign.account());
            StoreGameTests.check(Trader.act(level, owner, c, Trader.Action.ACCEPT) == Trader.Result.TRADED,
                    "traded");
            // The shelf goes from two boosters to one.
            StoreGameTests.check(shelf.count() == 1, "exactly one booster left the shelf: " + shelf.count());
            StoreGameTests.check(cards(owner) == 2, "exactly her two cards: " + cards(owner));
            StoreGameTests.check(MoneyAPI.balance(level.getServer(), sign.account()) == before + 150L,
                    "exactly her money on top");
            StoreGameTests.check(Trader.offer(level, c).isEmpty() && "leave".equals(Customer.state(c)),
                    "her cards gone, she leaves");
            // A second accept must be INVALID and leave shelf, cards and balance exactly as after
            // the first.
            StoreGameTests.check(Trader.act(level, owner, c, Trader.Action.ACCEPT) == Trader.Result.INVALID
                    && shelf.count() == 1 && cards(owner) == 2
                    && MoneyAPI.balance(level.getServer(), sign.account()) == before + 150L,
                    "a second accept moves nothing");
        });
    }

    // ------------------------------------------------------------------
    // Sold meanwhile: no booster, and so no trade.
    // ------------------------------------------------------------------

    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void soldMeanwhileIsNotTraded(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "trade_owner_sold");
        ServerLevel level = helper.getLevel();
        // she also asks for cash, so the account is filled well beyond it
        CitizenEntity c = trader(helper, owner, 1, -200L);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        // The large deposit ensures that a lack of money cannot be the reason the trade fails.
        MoneyAPI.deposit(level.getServer(), sign.account(), 10000L);
        whenWaiting(helper, c, () -> {
            // the booster sells while she stands there
            StoreGameTests.check(!shelf.takeOne(Product.of(booster())).isEmpty() && shelf.count() == 0,
                    "another customer bought the last one");
            near(owner, c);
            long before = MoneyAPI.balance(level.getServer(), sign.account());
            // With enough money, the missing booster alone yields SOLD_MEANWHILE.
            StoreGameTests.check(Trader.act(level, owner, c, Trader.Action.ACCEPT) == Trader.Result.SOLD_MEANWHILE,
                    "sold meanwhile");
            // The balance is compared with the value just before the accept, so no partial payment
            // slips through.
            StoreGameTests.check(cards(owner) == 0 && MoneyAPI.balance(level.getServer(), sign.account()) == before,
                    "no cards, no money moved");
            StoreGameTests.check("leave".equals(Customer.state(c)), "she goes");
        });
    }

    // ------------------------------------------------------------------
    // Without the money she waits and moves nothing.
    // ------------------------------------------------------------------

    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void noMoneyMovesNothing(GameTestHelper helper) {
        ServerPlayer owner = owner(helper, "trade_owner_poor");
        ServerLevel level = helper.getLevel();
        // A cash sum of -500 means the store must pay her 500.
        CitizenEntity c = trader(helper, owner, 2, -500L);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        whenWaiting(helper, c, () -> {
            near(owner, c);
            // she asks for cash: empty the account so there is none
            long balance = MoneyAPI.balance(level.getServer(), sign.account());
            // A balance under 500 is already short. Otherwise the whole balance is withdrawn,
            // leaving zero.
            if (balance >= 500L) {
                MoneyAPI.withdraw(level.getServer(), sign.account(), balance);
            }
            StoreGameTests.check(Trader.act(level, owner, c, Trader.Action.ACCEPT) == Trader.Result.NO_MONEY,
                    "no money");
            // NO_MONEY keeps both boosters, her two cards and her waiting state, so the owner can
            // retry.
            StoreGameTests.check(shelf.count() == 2 && cards(owner) == 0 && Trader.offer(level, c).size() == 2
                    && "wait_owner".equals(Customer.state(c)), "nothing moved, she still waits");
            // the money arrives: now she trades
            MoneyAPI.deposit(level.getServer(), sign.account(), 1000L);
            long before = MoneyAPI.balance(level.getServer(), sign.account());
            StoreGameTests.check(Trader.act(level, owner, c, Trader.Action.ACCEPT) == Trader.Result.TRADED,
                    "now it works");
            // Exactly 500 leaves the account, matching the cash sum she asks for.
            StoreGameTests.check(MoneyAPI.balance(level.getServer(), sign.account()) == before - 500L
                    && shelf.count() == 1 && cards(owner) == 2, "paid exactly, one booster, two cards");
        });
    }

    // ------------------------------------------------------------------
    // Her offer is worth about the wanted piece; an expert asks little cash.
    // ------------------------------------------------------------------

    @GameTest(template = "gametest_platform")
    public static void offersAreWorthAboutThePiece(GameTestHelper helper) {
        LocalDate day = LocalDate.of(2001, 6, 1);
        // A fixed day and seed 5 make all forty offers repeat on every run.
        RandomSource random = RandomSource.create(5L);
        Product wanted = Product.of(booster());
        for (int i = 0; i < 40; i++) {
            // Targets step from 500 up to 500 + 39 * 250 = 10250.
            long target = 500L + i * 250L;
            List<ItemStack> offer = Trader.offerFor(day, target, wanted, random);
            StoreGameTests.check(!offer.isEmpty() && offer.size() <= 3, "1-3 pieces: " + offer.size());
            long sum = 0L;
            for (ItemStack s : offer) {
                StoreGameTests.check(!wanted.equals(Product.ofCard(s)), "never the wanted kind");
                sum += SellerOffer.worth(day, s);
            }
            // The bound allows three pieces each up to 10% over target. For target 500 the sum may
            // reach 1650.
            StoreGameTests.check(sum > 0 && sum <= target * 1.1 * 3, "worth near the target: " + sum + " for " + target);
        }
        RandomSource r = RandomSource.create(1L);
        for (int i = 0; i < 200; i++) {
            // With equal values of 1000 and 1000, 200 expert draws must each stay within 60 either
            // way and be a multiple of 10.
            long cash = Trader.cash(Haggle.Kind.EXPERT, 1000L, 1000L, r);
            StoreGameTests.check(Math.abs(cash) <= 60L && cash % 10L == 0L, "an expert asks about the difference: " + cash);
        }
        helper.succeed();
    }

    // ------------------------------------------------------------------
    // A price only fantasy would pay is no trade.
    // ------------------------------------------------------------------

    @GameTest(template = "gametest_platform")
    public static void fantasyPricesAreNoTrade(GameTestHelper helper) {
        // The cap comes from config, so the cap case below scales with it.
        double max = Config.MAX_MARKUP.get();
        // a fair sale: she pays what the store asks, never less than the market
        StoreGameTests.check(Trader.tradePrice(500L, 400L) == 500L, "below the market: the market");
        StoreGameTests.check(Trader.tradePrice(500L, 600L) == 600L, "a fair markup: the store's price");
        StoreGameTests.check(Trader.tradePrice(500L, Math.round(500 * max)) == Math.round(500 * max), "up to the cap");
        // ... and above the cap she does not pay
        StoreGameTests.check(Trader.tradePrice(500L, 10000000L) < 0, "100 000 $ on a 5-$ booster: not wanted");
        // A market price of zero also gives a negative result.
        StoreGameTests.check(Trader.tradePrice(0L, 100L) < 0, "no market price: not wanted");

        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        shelf.insert(booster());
        Product p = Product.of(booster());
        sign.setPrice(p, 10000000L);
        // Rescanning makes the sign's state carry the new price before pickWanted reads it.
        sign.scanNow();
        StoreGameTests.check(Trader.pickWanted(level, sign, RandomSource.create(1L)) == null,
                "she wants nothing priced at 100 000 $");
        // The same seed is used both times, so only the price differs between the two picks.
        sign.setPrice(p, p.market(level));
        StoreGameTests.check(p.equals(Trader.pickWanted(level, sign, RandomSource.create(1L))),
                "at the market she wants it");
        helper.succeed();
    }
}
