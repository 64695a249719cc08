/*
 * Game tests for the register cashier who buys a seller citizen's cards and booster pack with the
 * store account's money. Each test builds the store, funds the sign's account to an exact amount,
 * hires the cashier and spawns a seller carrying the three wares from goods(). Tests with a seller
 * poll through succeedWhen until she reaches the register, then either let the cashier act or call
 * CashierBuying.tryBuy directly. They then check the outcome, the balance, the bin, the daily
 * counters and her state. Most open with a zero buying share and raise it only once she waits. The
 * last two tests use no seller and cover save and load and breaking the register.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The cashier buying cards in the game-test server: real citizens arriving at the register, real
 * stacks of cards and booster packs moving into the register's bin, and real money leaving the
 * store's own account.
 *
 * <p>
 * The shop is built per test on its platform. Every test waits for a seller who has to walk in
 * first, so the timeouts are long.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CashierBuyGameTests {
    /**
     * Because the holder turns template prefixing off, this name is looked up as written, without
     * the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";

    private CashierBuyGameTests() {}

    private static void check(boolean condition, String message) {
        StoreGameTests.check(condition, message);
    }

    private static ServerPlayer player(GameTestHelper helper, String name) {
        // A random UUID gives every call its own profile, so each test's owner is a separate fake
        // player even where names would clash.
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    /** The seller's wares: two base-set cards and one booster pack. */
    static List<ItemStack> goods() {
        // Every call builds new stacks from the same arguments, fixed pack seed included, and the
        // bin checks compare the bin against a second call's stacks. Callers may therefore insert
        // or alter the returned list freely.
        CardSet set = CardSets.get("base1");
        List<ItemStack> out = new ArrayList<>();
        out.add(CardItem.stack(set.card(4), Variant.UNLIMITED));
        out.add(CardItem.stack(set.card(60), Variant.UNLIMITED));
        out.add(BoosterPackItem.stack(set, Variant.UNLIMITED, 1234L));
        return out;
    }

    private static long balance(GameTestHelper helper, ShopSignBlockEntity sign) {
        return MoneyAPI.balance(helper.getLevel().getServer(), sign.account());
    }

    private static void setBalance(GameTestHelper helper, ShopSignBlockEntity sign, long cents) {
        ServerLevel level = helper.getLevel();
        // Empties the account, then deposits the target. A balance of 500 with a target of 200
        // withdraws 500 and deposits 200. A target of zero or below stops after the withdrawal,
        // and a balance that is not positive is left as it is before the deposit.
        long b = MoneyAPI.balance(level.getServer(), sign.account());
        if (b > 0) {
            MoneyAPI.withdraw(level.getServer(), sign.account(), b);
        }
        if (cents > 0) {
            MoneyAPI.deposit(level.getServer(), sign.account(), cents);
        }
    }

    /**
     * Builds the open shop with the cashier hired and stock on the shelf; the account gets the given
     * float plus one wage, so after hiring it holds exactly {@code cents}.
     */
    private static RegisterBlockEntity store(GameTestHelper helper, ServerPlayer owner, long cents, int percent) {
        ServerLevel level = helper.getLevel();
        // The order matters: owner, money, stock, opening and hiring must all be in place before
        // the cashier exists and the balance is checked.
        StoreGameTests.buildStore(helper);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        // Hiring is expected to take one wage, so the deposit is the float plus that wage. With
        // cents 1,000,000 the account holds 1,000,000 plus one wage, and the check after hiring
        // expects 1,000,000.
        setBalance(helper, sign, cents + Cashier.wage());
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        // One pack goes on the shelf before opening. If the store still will not trade, the check
        // below prints the sign's scan status.
        shelf.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 9L));
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        // Sets the paid-up day a thousand days ahead. Every exact-balance check later in a test
        // depends on no further wage leaving the account.
        register.paidDay = Cashier.today(level) + 1000;
        check(balance(helper, sign) == cents, "the store account holds exactly " + cents);
        // The arguments are share percent, most per lot, then most per day (the limits test sets
        // them that way). The share comes from the caller, so a zero keeps the cashier from buying
        // while the seller walks in.
        register.setBuying(percent, 50_000_000L, 200_000_000L);
        return register;
    }

    /**
     * A seller with her own terms: ask {@code ask}x the wares' worth, limit {@code limit}x. The
     * worth is today's market value, because the cashier's bid is based on it.
     */
    private static CitizenEntity seller(GameTestHelper helper, double ask, double limit, SellerOffer.Type type) {
        ServerLevel level = helper.getLevel();
        // She spawns outside and is sent toward the sign, which is why every test with a seller
        // first waits for her to arrive.
        CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(c != null, "customer role missing");
        long market = market(helper);
        // Ask and limit are rounded shares of today's market value. With a market of 2000, ask 0.9
        // and limit 0.6 give 1800 and 1200, so she opens high and will take as little as the
        // limit.
        Seller.setup(level, c, goods(), market,
                new Haggle.Terms(Haggle.Kind.CASUAL, Math.round(market * ask), Math.round(market * limit), 3), type);
        return c;
    }

    private static long market(GameTestHelper helper) {
        // This is recomputed on every call from fresh goods. Every bid and price in these tests is
        // derived from it, so a value of 100 or less stops the test at once.
        long market = CashierBuying.marketValue(helper.getLevel(), goods());
        check(market > 100, "the goods have a market value today: " + market);
        return market;
    }

    private static void on(RegisterBlockEntity register, int percent) {
        // Lot and day limits of a billion leave the share as the only setting that can decide a
        // purchase.
        register.setBuying(percent, 1_000_000_000L, 1_000_000_000L);
    }

    private static boolean waiting(CitizenEntity c) {
        // "wait_owner" is the state of a seller standing by the register. Tests poll on it before
        // calling tryBuy themselves.
        return "wait_owner".equals(Customer.state(c));
    }

    private static int binCount(RegisterBlockEntity register, ItemStack like) {
        int n = 0;
        // Adds up counts over every slot holding the same item with the same components. The tests
        // expect each good at count 1, because each arrives as one stack of one.
        for (int i = 0; i < register.bin().getContainerSize(); i++) {
            ItemStack s = register.bin().getItem(i);
            if (ItemStack.isSameItemSameComponents(s, like)) {
                n += s.getCount();
            }
        }
        return n;
    }

    private static int binTotal(RegisterBlockEntity register) {
        int n = 0;
        for (int i = 0; i < register.bin().getContainerSize(); i++) {
            // Counts everything in every slot regardless of item. Empty slots add nothing, so any
            // stray item shows up as a surplus over the wares.
            n += register.bin().getItem(i).getCount();
        }
        return n;
    }

    private static void done(GameTestHelper helper, RegisterBlockEntity register, CitizenEntity... sellers) {
        for (CitizenEntity c : sellers) {
            // Removes the sellers before dismissing the cashier, so no citizen is left walking the
            // template after the test passes.
            c.discard();
        }
        Cashier.dismiss(helper.getLevel(), register, null);
    }

    // --- The whole run ---

    /**
     * Seller arrives, waits for the cashier by the register, the cashier pays from the float, the
     * wares are in the bin, she leaves, and the sign reputation rises.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void highShareBuysIntoTheBin(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "buy_high");
        RegisterBlockEntity register = store(helper, owner, 1_000_000L, 80);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        CitizenEntity c = seller(helper, 0.9, 0.6, SellerOffer.Type.SMALL);
        // The bid is worked out before polling. Together with the reputation snapshot it is the
        // baseline for the exact checks after the sale.
        long bid = CashierBuying.offer(market(helper), 80);
        double reputation = sign.reputation().value();
        // succeedWhen runs the lambda repeatedly. A GameTestAssertException means "not yet" until
        // the 2400-tick timeout, and a passing run marks the test as succeeded.
        helper.succeedWhen(() -> {
            // The sale is over only when she has stopped waiting and her offer is empty. Until
            // then every check below would see a half-finished state.
            if (waiting(c) || !Seller.offer(level, c).isEmpty()) {
                throw new GameTestAssertException("waiting for the cashier to buy, state " + Customer.state(c));
            }
            // The account must drop by exactly the cashier's bid, computed before the walk-in from
            // the 80 percent share.
            check(balance(helper, sign) == 1_000_000L - bid, "exactly his offer left the account: "
                    + (1_000_000L - balance(helper, sign)) + " vs " + bid);
            for (ItemStack g : goods()) {
                check(binCount(register, g) == 1, "exactly one of " + g + " in the bin");
            }
            check(binTotal(register) == 3, "nothing else in the bin: " + binTotal(register));
            check("leave".equals(Customer.state(c)), "she leaves");
            check(sign.reputation().value() > reputation, "a deal raises the reputation");
            long today = Cashier.today(level);
            // The daily counters must show one purchase whose spending equals the bid.
            check(register.buyCountOn(today) == 1 && register.buySpentOn(today) == bid, "counted for today");
            // A null here means the cashier bought the wares himself rather than calling for the
            // owner.
            check(register.sellerNoticed == null, "no call for the boss");
            done(helper, register, c);
        });
    }

    /** An offer above her price pays her price, and only once. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void offerAboveHerPricePaysHerPrice(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "buy_full");
        RegisterBlockEntity register = store(helper, owner, 1_000_000L, 0);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        CitizenEntity c = seller(helper, 0.9, 0.6, SellerOffer.Type.SMALL);
        long ask = Seller.asking(c);
        // These three checks call Haggle.offer(terms, ask, bid) directly, with no store involved.
        // A bid one above her ask settles at the ask, a bid at her limit is a deal, and a bid of 1
        // makes her walk.
        check(Haggle.offer(Seller.terms(c), ask, ask + 1).price() == ask, "pure: above her price = her price");
        check(Haggle.offer(Seller.terms(c), ask, Seller.terms(c).limit()).outcome() == Haggle.Outcome.DEAL,
                "pure: the limit is enough");
        check(Haggle.offer(Seller.terms(c), ask, 1).outcome() == Haggle.Outcome.WALKS, "pure: far below - she walks, no insult");
        helper.succeedWhen(() -> {
            if (!waiting(c)) {
                throw new GameTestAssertException("waiting for the seller beside the register, state " + Customer.state(c));
            }
            // Switching the share to 100 only now means the test's own tryBuy is the one that
            // buys, not the cashier while she walks in.
            on(register, 100);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.BOUGHT, "bought");
            // A 100 percent bid is at least her ask here, yet only the ask leaves the account,
            // matching the pure check above.
            check(balance(helper, sign) == 1_000_000L - ask, "her price, not his offer: "
                    + (1_000_000L - balance(helper, sign)));
            // A second attempt on the same seller must be refused as INVALID, and the bin must
            // still hold just the three wares.
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.INVALID, "and only once");
            check(binTotal(register) == 3, "the goods once in the bin");
            done(helper, register, c);
        });
    }

    /**
     * A cheap offer is declined without insulting her: no reputation lost, no money gone, nothing
     * counted - and she walks.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void lowShareDeclinedWithoutReputationLoss(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "buy_low");
        RegisterBlockEntity register = store(helper, owner, 1_000_000L, 0);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        CitizenEntity c = seller(helper, 0.9, 0.6, SellerOffer.Type.SMALL);
        long bid = CashierBuying.offer(market(helper), 20);
        // The insult line is 0.4 of her limit. With the limit at 0.6 of market, that is 0.24 of
        // market, and a 20 percent share must fall below it.
        check(bid < 0.4 * Seller.terms(c).limit(), "the offer is below the insult line: " + bid);
        helper.succeedWhen(() -> {
            if (!waiting(c)) {
                throw new GameTestAssertException("waiting for the seller beside the register, state " + Customer.state(c));
            }
            on(register, 20);
            // The reputation is read right before the attempt, because walking in and waiting
            // could change it.
            double reputation = sign.reputation().value();
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.DECLINED, "she declines");
            check(sign.reputation().value() == reputation, "no reputation lost: "
                    + sign.reputation().value());
            check(balance(helper, sign) == 1_000_000L, "no money moved");
            // Three items still in her offer means she took back or kept every ware.
            check(binTotal(register) == 0 && Seller.offer(level, c).size() == 3, "she keeps her goods");
            check("leave".equals(Customer.state(c)), "she goes");
            // A declined offer must leave both daily counters at zero.
            check(register.buyCountOn(Cashier.today(level)) == 0 && register.buySpentOn(Cashier.today(level)) == 0, "nothing counted");
            done(helper, register, c);
        });
    }

    /**
     * All three limits before any money moves, and each refusal leaves her waiting: a lot that is
     * too big, a day that is used up, a float too low - and then a new day after {@code /time set}.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void limitsPerLotPerDayAndAccount(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "buy_limits");
        RegisterBlockEntity register = store(helper, owner, 1_000_000L, 0);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        CitizenEntity c = seller(helper, 0.9, 0.6, SellerOffer.Type.SMALL);
        long bid = CashierBuying.offer(market(helper), 80);
        helper.succeedWhen(() -> {
            if (!waiting(c)) {
                throw new GameTestAssertException("waiting for the seller beside the register, state " + Customer.state(c));
            }
            // Each block below sets its own limits. Every refusal must leave her waiting, so the
            // next attempt still has a seller to buy from.
            on(register, 80);
            // Per lot: a lot limit just below the bid.
            long today = Cashier.today(level);
            long big = 1_000_000_000L;
            // A lot limit of bid - 1 with a huge daily budget isolates the per-lot check.
            register.setBuying(80, bid - 1, big);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.OVER_LOT, "over the most per lot");
            // Per day: only the daily budget bounces, the lot limit is generous.
            register.setBuying(80, big, bid - 1);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.OVER_DAY, "over the day's budget");
            // Per day: a used-up budget bounces too.
            register.setBuying(80, big, 10 * bid);
            // With a budget of 10 × bid and 9 × bid + 1 spent today, bid - 1 remains, one short of
            // the bid.
            register.buyDay = today;
            register.buySpent = 9 * bid + 1;
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.OVER_DAY, "the rest of today's budget is too little");
            // Per day: the budget is back for today, so the float is what refuses - and nothing is taken.
            register.buySpent = 9 * bid;
            setBalance(helper, sign, bid - 1);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.NO_MONEY, "the account cannot pay");
            check(waiting(c) && Seller.offer(level, c).size() == 3 && binTotal(register) == 0
                    && balance(helper, sign) == bid - 1, "she still waits with her goods, nothing moved");
            // A refusal for lack of money must not add to today's spending.
            check(register.buySpentOn(today) == 9 * bid, "nothing counted");
            // A new day after /time set: the budget is fresh and the account holds exactly the bid.
            register.buyDay = today + 5;
            register.buySpent = 10 * bid;
            // The account holds exactly the bid, so a successful purchase must leave it at zero.
            setBalance(helper, sign, bid);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.BOUGHT, "a new day after /time set: bought");
            check(balance(helper, sign) == 0 && register.buySpentOn(today) == bid && register.buyCountOn(today) == 1,
                    "exactly once, counted for today");
            done(helper, register, c);
        });
    }

    /** A full bin buys nothing - and not half an offer either. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void fullBinBuysNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "buy_bin");
        RegisterBlockEntity register = store(helper, owner, 1_000_000L, 0);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // Fills 27 slots with 64 stone each, 1728 items. Stone cannot merge with the wares, so
        // each ware needs an empty slot.
        for (int i = 0; i < 27; i++) {
            register.bin().setItem(i, new ItemStack(Items.STONE, 64));
        }
        CitizenEntity c = seller(helper, 0.9, 0.6, SellerOffer.Type.SMALL);
        helper.succeedWhen(() -> {
            if (!waiting(c)) {
                throw new GameTestAssertException("waiting for the seller beside the register, state " + Customer.state(c));
            }
            on(register, 80);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.FULL, "the bin is full");
            // Two free slots, three wares: still none.
            register.bin().setItem(0, ItemStack.EMPTY);
            register.bin().setItem(1, ItemStack.EMPTY);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.FULL, "two free slots, three wares");
            check(waiting(c) && Seller.offer(level, c).size() == 3 && balance(helper, sign) == 1_000_000L, "nothing moved");
            // One more slot and it goes.
            register.bin().setItem(2, ItemStack.EMPTY);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.BOUGHT, "room for all: bought");
            check(binTotal(register) == 1539, "the stone stays, the goods came in: " + binTotal(register));
            done(helper, register, c);
        });
    }

    /**
     * With buying off the cashier only calls for the boss: the seller keeps waiting with her goods
     * and nothing moves.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void offIsTheOldWay(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "buy_off");
        RegisterBlockEntity register = store(helper, owner, 1_000_000L, 0);
        // A newly constructed register, never loaded, must start with a share of 0, so buying is
        // off by default.
        check(new RegisterBlockEntity(BlockPos.ZERO, register.getBlockState()).buyPercent() == 0,
                "off by default");
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        CitizenEntity c = seller(helper, 0.9, 0.6, SellerOffer.Type.SMALL);
        // A one-element array lets the lambda remember the tick at which she was first seen
        // waiting. -1 marks "not yet seen".
        long[] since = {-1};
        helper.succeedWhen(() -> {
            if (since[0] < 0) {
                if (!waiting(c)) {
                    throw new GameTestAssertException("waiting for the seller beside the register, state " + Customer.state(c));
                }
                since[0] = helper.getTick();
            }
            // 100 ticks is five seconds at the game's 20 ticks per second, enough time for the
            // cashier to act before the checks.
            if (helper.getTick() - since[0] < 100) {
                throw new GameTestAssertException("giving the cashier five seconds");
            }
            // With buying off, the cashier only records her UUID as the seller he called the owner
            // about.
            check(c.getUUID().equals(register.sellerNoticed), "he called for the boss");
            check(waiting(c) && Seller.offer(level, c).size() == 3, "she still waits with her goods");
            check(balance(helper, sign) == 1_000_000L && binTotal(register) == 0, "nothing moved");
            // Even a direct tryBuy must report OFF, since the share is still 0.
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.OFF, "off");
            done(helper, register, c);
        });
    }

    /** Antique sellers and sellers already haggling with the owner stay with the owner. */
    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void antiqueAndHaggledStayWithTheOwner(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "buy_antique");
        RegisterBlockEntity register = store(helper, owner, 1_000_000L, 0);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        CitizenEntity c = seller(helper, 0.9, 0.6, SellerOffer.Type.ANTIQUE);
        // The terms and worth are kept so that Seller.setup can rebuild her as other seller types
        // with the same prices.
        Haggle.Terms terms = Seller.terms(c);
        long worth = Seller.worth(c);
        helper.succeedWhen(() -> {
            if (!waiting(c)) {
                throw new GameTestAssertException("waiting for the seller beside the register, state " + Customer.state(c));
            }
            on(register, 80);
            // Both antique and cigar-box sellers must be refused with the ANTIQUE outcome and left
            // to the owner.
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.ANTIQUE, "antique dealer: the owner's");
            Seller.setup(level, c, goods(), worth, terms, SellerOffer.Type.CIGAR_BOX);
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.ANTIQUE, "cigar box: the owner's");
            // The third kind: the owner bids and she counters, so the haggle is his.
            Seller.setup(level, c, goods(), worth, terms, SellerOffer.Type.SMALL);
            // The owner is placed one block from her before bidding.
            owner.moveTo(c.getX() + 1.0, c.getY(), c.getZ());
            // A bid one below her limit, but never below 1, must draw a counter. That opens a
            // haggle with the owner, which the cashier must then stay out of.
            check(Seller.act(level, owner, c, Seller.Action.BID, Math.max(1, terms.limit() - 1)) == Seller.Result.COUNTER,
                    "the owner bids just below her limit: she counters");
            check(CashierBuying.tryBuy(level, register, sign, null, c) == CashierBuying.Outcome.HAGGLING, "the owner haggles: not the cashier's");
            check(binTotal(register) == 0 && Seller.offer(level, c).size() == 3, "nothing in the bin, she keeps her goods");
            done(helper, register, c);
        });
    }

    // --- Save and load ---

    /** Settings and the bin survive save and load; an old register has the option off. */
    @GameTest(template = TEMPLATE)
    public static void savedAndLoaded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        StoreGameTests.buildStore(helper);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        // A requested 37 percent must come back as 35, rounded down to a step of 5. The counters
        // are set directly to known values so their round trip can be checked.
        register.setBuying(37, 123_400L, 567_800L);
        check(register.buyPercent() == 35, "steps of 5: " + register.buyPercent());
        register.buyDay = 42L;
        register.buySpent = 999L;
        register.buyCount = 3;
        List<ItemStack> goods = goods();
        CashierBuying.insert(register, goods);
        // Only the register's own data is saved, and the buying settings must appear under the
        // "Buying" key.
        CompoundTag saved = register.saveCustomOnly(level.registryAccess());
        check(saved.contains("Buying"), "saved as Buying");
        // Loading an empty tag stands for a register saved before buying existed. It must give the
        // defaults and an empty bin, and it also clears state before the real load.
        register.loadCustomOnly(new CompoundTag(), level.registryAccess());
        check(register.buyPercent() == 0 && register.buyMaxLot() == 50_000L
                && register.buyMaxDay() == 200_000L && binTotal(register) == 0
                && register.buySpentOn(42L) == 0, "an old register: off, default limits, empty bin");
        // Loading the saved tag onto the cleared register must restore exactly the three wares. A
        // total of 3 shows the load replaced the bin rather than adding to it.
        register.loadCustomOnly(saved, level.registryAccess());
        check(register.buyPercent() == 35 && register.buyMaxLot() == 123_400L && register.buyMaxDay() == 567_800L,
                "settings loaded");
        check(register.buySpentOn(42L) == 999 && register.buyCountOn(42L) == 3, "today's counters loaded");
        for (ItemStack g : goods) {
            check(binCount(register, g) == 1, "bin loaded: " + g);
        }
        check(binTotal(register) == 3, "nothing doubled");
        helper.succeed();
    }

    // --- Nothing is destroyed ---

    /** Breaking the register drops the whole bin - including the purchased cards and packs. */
    @GameTest(template = TEMPLATE)
    public static void breakingDropsTheBin(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        StoreGameTests.buildStore(helper);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        List<ItemStack> goods = goods();
        CashierBuying.insert(register, goods);
        // Seventeen paper in an unrelated slot check that every slot drops, not just the bought
        // wares.
        register.bin().setItem(20, new ItemStack(Items.PAPER, 17));
        // Replacing the register with air breaks it. The test still holds the old block entity and
        // expects its bin to have been emptied into the world.
        helper.setBlock(StoreGameTests.REGISTER, Blocks.AIR.defaultBlockState());
        check(binTotal(register) == 0, "the bin is empty after dropping");
        // Drops are collected from a box two blocks around the register's position.
        List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(StoreGameTests.REGISTER)).inflate(2.0));
        for (ItemStack g : goods) {
            int n = 0;
            for (ItemEntity e : dropped) {
                if (ItemStack.isSameItemSameComponents(e.getItem(), g)) {
                    n += e.getItem().getCount();
                }
            }
            check(n == 1, "dropped once: " + g + " x" + n);
        }
        int paper = 0;
        int total = 0;
        for (ItemEntity e : dropped) {
            total += e.getItem().getCount();
            if (e.getItem().is(Items.PAPER)) {
                paper += e.getItem().getCount();
            }
        }
        // Three wares plus 17 paper make 20. Any higher total would mean an item was dropped
        // twice.
        check(paper == 17 && total == 20, "everything dropped, nothing more: " + total);
        for (ItemEntity e : dropped) {
            // The drops are discarded so the items do not stay in the level after the test.
            e.discard();
        }
        helper.succeed();
    }
}
