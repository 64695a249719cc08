/*
 * Game tests for a hired cashier citizen at a store register: hiring, standing at his post,
 * checking customers out, leaving sellers to the owner, daily wages, firing, saving and loading,
 * and replacement. Each test builds the store through store(), which sets the sign's owner and
 * brings the shop account to a given balance, then drives Cashier and Customer calls and asserts
 * on return values, account balances and register fields. Tests that wait on citizen behaviour
 * poll with succeedWhen, throwing GameTestAssertException until the awaited state appears;
 * one-element arrays carry values between polls. Most tests remove the cashier with done() or
 * Cashier.fire before they finish.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tycooncitizens.api.CitizenAPI;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * PrefixGameTestTemplate(false) makes each test use the template name as written, without the
 * class name in front of it.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CashierGameTests {

    /**
     * Structure template shared by every test in this class; the register, sign and shelf
     * positions all come from StoreGameTests relative to it.
     */
    private static final String TEMPLATE = "gametest_platform";
    /** He stands behind the register — one block off its west face. */
    private static final BlockPos POST = StoreGameTests.REGISTER.west();

    /**
     * Holds only static test methods and helpers, so it is never instantiated.
     */
    private CashierGameTests() {
    }

    private static void check(boolean condition, String why) {
        StoreGameTests.check(condition, why);
    }

    /**
     * Each call uses a fresh random UUID, so the owner and a stranger are always distinct profiles
     * even if their names matched.
     */
    private static ServerPlayer player(GameTestHelper helper, String name) {
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
    }

    /**
     * Builds the store, then sets the owner before the balance, so the account read in setBalance
     * is the sign's account once it is owned.
     */
    private static ShopSignBlockEntity store(GameTestHelper helper, ServerPlayer owner, long cents) {
        StoreGameTests.buildStore(helper);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        setBalance(helper, sign, cents);
        return sign;
    }

    /**
     * Sets the account to exactly cents by withdrawing the whole positive balance and then
     * depositing. For example, 3,000 becomes 1,001 through withdraw 3,000 and deposit 1,001. Zero
     * or negative cents leaves a non-negative account at zero, and a balance that is already
     * negative is not withdrawn.
     */
    private static void setBalance(GameTestHelper helper, ShopSignBlockEntity sign, long cents) {
        ServerLevel level = helper.getLevel();
        long current = MoneyAPI.balance(level.getServer(), sign.account());
        if (current > 0) MoneyAPI.withdraw(level.getServer(), sign.account(), current);
        if (cents > 0) MoneyAPI.deposit(level.getServer(), sign.account(), cents);
    }

    private static long balance(GameTestHelper helper, ShopSignBlockEntity sign) {
        return MoneyAPI.balance(helper.getLevel().getServer(), sign.account());
    }

    /**
     * Searches a box from the structure origin, grown 14 by 10 by 16 blocks toward positive x, y
     * and z, for citizens with the cashier role, so tests can count duplicates and leftovers.
     */
    private static List<CitizenEntity> cashiers(GameTestHelper helper) {
        return CitizenAPI.find(helper.getLevel(),
                new AABB(helper.absolutePos(new BlockPos(0, 0, 0))).expandTowards(14, 10, 16), Cashier.ROLE);
    }

    /**
     * Resolves the UUID the register stores into the live citizen and fails the test when the
     * lookup returns null.
     */
    private static CitizenEntity hired(GameTestHelper helper, RegisterBlockEntity register) {
        CitizenEntity c = CitizenAPI.get(helper.getLevel(), register.cashier());
        check(c != null, "the cashier is there");
        return c;
    }

    /** Dismisses him before the test ends. */
    private static void done(GameTestHelper helper, RegisterBlockEntity register) {
        Cashier.dismiss(helper.getLevel(), register, null);
    }

    /**
     * True within half a block of the post block's centre horizontally, since the squared distance
     * must stay below 0.25, and within 0.6 of its floor height. An entity 0.4 east and 0.2 south
     * gives 0.16 + 0.04 = 0.20, which passes.
     */
    private static boolean atPost(GameTestHelper helper, Entity c) {
        BlockPos post = helper.absolutePos(POST);
        double dx = c.getX() - (post.getX() + 0.5);
        double dz = c.getZ() - (post.getZ() + 0.5);
        return dx * dx + dz * dz < 0.25 && Math.abs(c.getY() - post.getY()) < 0.6;
    }

    // ---- hiring ----

    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void hiringSetsOneBehindTheRegister(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_owner");
        long wage = Cashier.wage();
        // Starts the account at 10,000, enough for the first day's wage as long as the wage is
        // below that.
        ShopSignBlockEntity sign = store(helper, owner, 10_000);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);

        // Only the one who owns the shop hires.
        check(Cashier.hire(level, player(helper, "cashier_stranger"), register) == Cashier.Result.NOT_OWNER,
                "a stranger cannot hire");
        // A NOT_OWNER refusal must leave the register empty and spawn nobody in the search box.
        check(register.cashier() == null && cashiers(helper).isEmpty(), "nobody hired by the stranger");

        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "the owner hires");
        // The second hire on the same register returns ALREADY, and the balance check on the next
        // line shows no second wage was taken.
        check(Cashier.hire(level, owner, register) == Cashier.Result.ALREADY, "only one per register");
        // With a wage of 500, the account goes from 10,000 to 9,500.
        check(balance(helper, sign) == 10_000 - wage, "the first day's wage is paid on hiring");

        check(cashiers(helper).size() == 1, "exactly one cashier, " + cashiers(helper).size());
        CitizenEntity c = hired(helper, register);
        check(atPost(helper, c), "he stands behind the register, at " + c.position());
        // Both conditions must hold: the flag is set, and hurt returns false, meaning no damage
        // was applied.
        check(c.isInvulnerable() && !c.hurt(level.damageSources().generic(), 5), "he cannot be hurt");

        // He stays at his place, and comes back to it when moved away.
        long start = helper.getTick();
        // 60 ticks is three seconds at 20 ticks per second. He is moved 3 blocks in +x and 2 in
        // +z, well beyond the half-block tolerance of atPost.
        helper.runAfterDelay(60, () -> {
            check(atPost(helper, c), "he has not moved after 3 s, at " + c.position());
            // He wanders off; the role brings him back.
            c.teleportTo(c.getX() + 3, c.getY(), c.getZ() + 2);
        });
        helper.succeedWhen(() -> {
            // The 70-tick floor keeps the test from passing during the first 60 ticks, while he is
            // still at his post before being moved. After that, it passes only once he has walked
            // back, and the 400-tick timeout bounds the wait.
            if (helper.getTick() - start >= 70 && atPost(helper, c)) {
                check(cashiers(helper).size() == 1 && c.isAlive(), "still exactly one");
                done(helper, register);
                return;
            }
            throw new GameTestAssertException("waiting for him to be back at his place, at " + c.position());
        });
    }

    // ---- the cashier rings up the customer by himself ----

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void cashierChecksOutByHimself(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_boss");
        ShopSignBlockEntity sign = store(helper, owner, 10_000);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);

        // A fixed seed of 7 makes the pack contents repeatable; the stack is then raised to five
        // packs.
        ItemStack packs = BoosterPackItem.stack(StoreGameTests.set(), RandomSource.create(7));
        packs.setCount(5);
        shelf.insert(packs);
        Product product = new Product(StoreGameTests.set().id(), Variant.UNLIMITED);
        // A quarter of the market booster price, but at least 1, so a market price of 3 gives 3 /
        // 4 = 0, which becomes 1, and she always has something to pay.
        sign.setPrice(product, Math.max(1, Market.boosterPrice(level, StoreGameTests.set()) / 4));
        sign.toggle(owner);
        // The scan status is included in the message so a store that fails to open shows why.
        check(sign.trading(), "store opens: " + sign.scan().status());

        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        // Moves the paid day 1,000 days ahead so no wage falls due and changes the balance while
        // the bill is being checked.
        register.paidDay = Cashier.today(level) + 1000; // wages are not this test's business
        CitizenEntity cashier = hired(helper, register);

        // She spawns outside and heads for the sign; a null return means the customer role is not
        // available.
        CitizenEntity customer = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(customer != null, "customer role missing");
        // A one-element array lets the polling lambda store a value across ticks. The value -1
        // marks "not known yet", because a real expected balance is at least the current balance
        // plus a positive bill.
        long[] expected = {-1}; // the balance expected once she has paid, known when she reaches the register

        helper.succeedWhen(() -> {
            if (expected[0] < 0) {
                if (!Customer.readyToPay(level, customer, register)) {
                    throw new GameTestAssertException("waiting for her at the register, state "
                            + Customer.state(customer));
                }
                // Captured once, as soon as she is ready to pay, so it is the balance before the
                // cashier credits her bill plus that bill.
                expected[0] = balance(helper, sign) + Checkout.bill(level, customer).total();
                check(Checkout.bill(level, customer).total() > 0, "she has something to pay");
            }
            // Second phase: keep polling until she has turned to leave or been removed, which
            // happens after she is checked out.
            if (!"leave".equals(Customer.state(customer)) && !customer.isRemoved()) {
                throw new GameTestAssertException("waiting for the cashier to check her out");
            }
            // Exact equality catches both a missing payment and one credited twice.
            check(balance(helper, sign) == expected[0],
                    "exactly her bill went in, once: " + balance(helper, sign) + " vs " + expected[0]);
            check(Customer.cart(level, customer).isEmpty(), "her cart is paid");
            check(register.servedOn(Cashier.today(level)) == 1, "one customer served today");
            check(sign.reputation().value() > 1.0, "a sale raises the reputation");
            check(atPost(helper, cashier), "he served from his place");
            customer.discard();
            done(helper, register);
        });
    }

    // ---- sellers are not the cashier's business ----

    @GameTest(template = TEMPLATE, timeoutTicks = 2400)
    public static void cashierLeavesSellersToTheOwner(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_seller_boss");
        ShopSignBlockEntity sign = store(helper, owner, 10_000);
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        // Nine packs on the shelf give the store something to sell, so it can open.
        shelf.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 9));
        sign.toggle(owner);

        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        register.paidDay = Cashier.today(level) + 1000;
        hired(helper, register);

        CitizenEntity c = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        check(c != null, "customer role missing");
        List<ItemStack> goods = new ArrayList<>(List.of(BoosterPackItem.stack(
                CardSets.get("base1"), Variant.UNLIMITED, 1_234)));
        // Turns the spawned customer into a seller of the 1,234-pack stack, so she waits for the
        // owner instead of paying.
        Seller.setup(level, c, goods, 1_000, new Haggle.Terms(Haggle.Kind.CASUAL, 1_500, 900, 3));
        long before = balance(helper, sign);

        // Tick at which she was first seen in wait_owner; -1 until then.
        long[] waitingAt = {-1};
        helper.succeedWhen(() -> {
            if (waitingAt[0] < 0) {
                if (!"wait_owner".equals(Customer.state(c))) {
                    throw new GameTestAssertException("waiting for the seller beside the register, state "
                            + Customer.state(c));
                }
                waitingAt[0] = helper.getTick();
            }
            // Allows 40 ticks, two seconds, after she starts waiting before the register fields
            // are checked.
            if (helper.getTick() - waitingAt[0] < 40) {
                throw new GameTestAssertException("giving the cashier a couple of seconds to notice her");
            }
            // The register records her UUID in sellerNoticed when the cashier calls for the owner.
            check(c.getUUID().equals(register.sellerNoticed), "the cashier called for the boss once");
            check("wait_owner".equals(Customer.state(c)), "she still waits for the owner");
            check(Seller.offer(level, c).size() == 1, "she keeps her goods");
            check(balance(helper, sign) == before, "no money moved");
            check(register.servedOn(Cashier.today(level)) == 0, "nobody served");
            c.discard();
            done(helper, register);
        });
    }

    // ---- wages ----

    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void wageDailyAndQuitWithoutMoney(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_payer");
        long wage = Cashier.wage();
        // A wage of zero would make the cannot-pay steps below meaningless.
        check(wage > 0, "the default wage is not free: " + wage);

        // Cannot pay the first day: he is not hired.
        ShopSignBlockEntity sign = store(helper, owner, wage - 1);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        check(Cashier.hire(level, owner, register) == Cashier.Result.NO_MONEY,
                "no hiring without the first day's wage");
        check(cashiers(helper).isEmpty(), "and nobody set down");

        // The first day is paid on hiring; the account holds one more day's wage and then cannot pay
        // another.
        setBalance(helper, sign, 2 * wage + 1);
        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        CitizenEntity c = hired(helper, register);
        long day = register.paidDay();
        check(balance(helper, sign) == wage + 1, "first day paid");

        // Nothing more on the same day.
        check(Cashier.payWages(level, register, sign, day), "same day: nothing more");
        check(balance(helper, sign) == wage + 1, "no second wage on the same day");

        // The next day he works and is paid.
        check(Cashier.payWages(level, register, sign, day + 1), "next day paid");
        check(balance(helper, sign) == 1 && register.paidDay() == day + 1, "one more wage: " + balance(helper, sign));

        // The account cannot pay: he does not work without a wage.
        check(!Cashier.payWages(level, register, sign, day + 2), "a day the account cannot pay: he quits");
        check(register.cashier() == null && balance(helper, sign) == 1, "no longer hired, nothing taken");
        // His citizen data under the tcgpacks key gains a Leaving entry at once, but removal comes
        // later, so the last check polls.
        check(CitizenAPI.data(c, "tcgpacks").contains("Leaving"), "he is leaving");
        helper.succeedWhen(() -> check(c.isRemoved(), "he is gone"));
    }

    /**
     * When the world's time is set back, wages count anew from the new day instead of waiting for the
     * old paid day to come round again.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void wageCountsAnewAfterTimeSetBack(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_rewind");
        long wage = Cashier.wage();
        // One hundred wages is enough for the first day and 50 more.
        ShopSignBlockEntity sign = store(helper, owner, 100 * wage);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);

        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        hired(helper, register);
        // Fifty days after the paid day; the balance after that payment is the baseline for the
        // rewind checks.
        long day = register.paidDay() + 50;
        check(Cashier.payWages(level, register, sign, day), "50 days on");
        long after = balance(helper, sign);

        // The clock is set back to day 2: he stays and counts anew.
        check(Cashier.payWages(level, register, sign, 2), "time set back to day 2: he stays");
        check(balance(helper, sign) == after && register.paidDay() == 2, "nothing paid, counting anew from day 2");
        check(Cashier.payWages(level, register, sign, 3), "next day");
        // Paid through day 2, so only day 3's wage is due.
        check(balance(helper, sign) == after - wage, "the next day's wage is paid at once, not 48 days later");

        // Time counts as set back only when it went back by more than a day.
        check(!Cashier.rewound(-1, 0) && !Cashier.rewound(5, 4) && Cashier.rewound(5, 3),
                "rewound only by more than a day");
        // Fires him so no cashier is left behind, then passes at once.
        Cashier.fire(level, owner, register);
        helper.succeed();
    }

    // ---- firing ----

    @GameTest(template = TEMPLATE)
    public static void onlyTheOwnerFires(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_firer");
        store(helper, owner, 10_000);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);

        // Nobody to fire.
        check(Cashier.fire(level, owner, register) == Cashier.Result.NONE, "nobody to fire yet");
        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        CitizenEntity c = hired(helper, register);

        // A stranger's NOT_OWNER must leave both the citizen and the register's record in place.
        check(Cashier.fire(level, player(helper, "cashier_intruder"), register) == Cashier.Result.NOT_OWNER,
                "a stranger cannot fire");
        check(c.isAlive() && register.cashier() != null, "he still works");

        check(Cashier.fire(level, owner, register) == Cashier.Result.FIRED, "the owner fires");
        // Firing removes him within the same call, so this is checked at once without polling.
        check(c.isRemoved() && register.cashier() == null && cashiers(helper).isEmpty(), "he is gone");
        helper.succeed();
    }

    // ---- persistence ----

    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void savedAndLoadedAndGoneWithTheRegister(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_saver");
        store(helper, owner, 10_000);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        CitizenEntity c = hired(helper, register);
        UUID id = c.getUUID();
        long paid = register.paidDay();

        // The register keeps who is behind it.
        CompoundTag saved = register.saveCustomOnly(level.registryAccess());
        check(saved.getCompound("Cashier").getUUID("Id").equals(id), "saved as Cashier.Id");
        // Loading an empty tag stands for a register saved before any cashier, and must clear the
        // cashier.
        register.loadCustomOnly(new CompoundTag(), level.registryAccess());
        check(register.cashier() == null, "an old register has nobody");
        register.loadCustomOnly(saved, level.registryAccess());
        // Reloading restores the UUID, the paid day and the absolute position of the shop sign.
        check(id.equals(register.cashier()) && register.paidDay() == paid
                && helper.absolutePos(StoreGameTests.SIGN).equals(register.cashierShop), "loaded again");

        // And the citizen knows his register again, after a reload.
        CompoundTag entity = new CompoundTag();
        // Saves and loads a second instance of the same entity type without adding it to the
        // world, so only the data round trip is tested.
        c.saveWithoutId(entity);
        Entity copy = c.getType().create(level);
        check(copy instanceof CitizenEntity, "a citizen again");
        copy.load(entity);
        CitizenEntity loaded = (CitizenEntity) copy;
        // CashierAt holds the register's absolute position packed with BlockPos.asLong.
        check(Cashier.is(loaded) && loaded.isInvulnerable()
                        && CitizenAPI.data(loaded, "tcgpacks").getLong("CashierAt")
                        == helper.absolutePos(StoreGameTests.REGISTER).asLong(),
                "he knows his register after loading");

        // His register is mined. He notices and leaves.
        helper.setBlock(StoreGameTests.REGISTER, Blocks.AIR.defaultBlockState());
        helper.succeedWhen(() -> check(c.isRemoved(), "without his register he leaves"));
    }

    // ---- a cashier disappears ----

    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void missingCashierIsReplaced(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = player(helper, "cashier_replacer");
        store(helper, owner, 10_000);
        RegisterBlockEntity register = (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
        check(Cashier.hire(level, owner, register) == Cashier.Result.HIRED, "hired");
        // Pushes wages far ahead so the replacement cannot be blocked by an unpaid day.
        register.paidDay = Cashier.today(level) + 1000;
        CitizenEntity first = hired(helper, register);
        UUID old = first.getUUID();

        // The register still holds the old UUID, so the test waits until it holds a different,
        // non-null one.
        first.discard();
        helper.succeedWhen(() -> {
            if (register.cashier() == null || register.cashier().equals(old)) {
                throw new GameTestAssertException("waiting for a new cashier");
            }
            CitizenEntity fresh = hired(helper, register);
            // Only one cashier may be in the area: the discarded one must not be counted beside
            // his replacement.
            check(atPost(helper, fresh) && cashiers(helper).size() == 1, "a new one at the place");
            done(helper, register);
        });
    }
}
