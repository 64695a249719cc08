/*
 * NeoForge game tests for the price clerk's restocking behaviour. Each test builds the shared
 * store through StoreGameTests, hires a clerk with chosen presets and a known balance, then calls
 * PriceClerk.work and checks shelf counts, the clerk's account and his day counters. Refills come
 * from a storage cabinet, from the distributor at wholesale price, or from the collector's counter
 * for goods no longer in trade. Tests that start a clerk end with PriceClerk.dismiss. The one test
 * that changes the distributor's shared sold count restores it in a finally block.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.authlib.GameProfile;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.DistributorStock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The clerk's restocking rules: the stock room before the distributor,
 * wholesale limits, the switchable boundaries, and that labelled compartments
 * stay with their kind.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class RestockGameTests {

    /**
     * Relative positions inside this template: the cabinet and the collector's counter are placed
     * there only by the tests that need them.
     */
    private static final String TEMPLATE = "gametest_platform";
    private static final BlockPos CABINET = new BlockPos(3, 2, 11);
    private static final BlockPos COLLECTOR = new BlockPos(9, 2, 11);
    /**
     * Capacity of one shelf compartment, as the refill test shows: a compartment filled up holds
     * exactly this many packs.
     */
    private static final int FULL = 32;

    private RestockGameTests() {}

    /**
     * Every failed check goes through StoreGameTests.check, so all store tests report failures the
     * same way.
     */
    private static void check(boolean ok, String message) { StoreGameTests.check(ok, message); }

    private static ServerPlayer owner(GameTestHelper helper) {
        // A random UUID gives a different fake player on each call, so store() calls this once and
        // uses the same player as sign owner and as hirer.
        return FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "restock_owner"));
    }

    /** A store with the given balance and presets; the clerk is hired. */
    private static ShopSignBlockEntity store(GameTestHelper helper, long cents, PriceClerk.Settings settings) {
        // Order matters: the store is built and the manager block placed before the sign is read,
        // owned and funded, because hiring looks for the manager at its position.
        StoreGameTests.buildStore(helper);
        helper.setBlock(StoreGameTests.MANAGER, ModBlocks.STORE_MANAGER.get().defaultBlockState());
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        var owner = owner(helper);
        sign.setOwner(owner);
        var level = helper.getLevel();
        // The account is funded before hiring; setBalance later replaces this with the balance the
        // test asks for.
        com.obnerel.money.api.MoneyAPI.deposit(level.getServer(), sign.account(), 1_000_000L);
        sign.scanNow();
        // Hiring must return HIRED; every later clerk field set here assumes a clerk is working.
        check(PriceClerk.hire(level, owner, helper.absolutePos(StoreGameTests.MANAGER)) == PriceClerk.Result.HIRED, "hired");
        // With the pay day far in the future, no wage leaves the account during the test, so exact
        // balance checks hold.
        sign.clerkPaidDay = Cashier.today(level) + 1000L; // no payday today
        setBalance(helper, sign, cents);
        sign.clerkSettings = settings;
        // The day's spending starts at zero, so the budget in the settings is fully available to
        // the first work call.
        sign.clerkSpent = 0L;
        return sign;
    }

    /** Sets the clerk's account to exactly the given amount (the deposited 1M is taken away first). */
    private static void setBalance(GameTestHelper helper, ShopSignBlockEntity sign, long cents) {
        var level = helper.getLevel();
        long current = com.obnerel.money.api.MoneyAPI.balance(level.getServer(), sign.account());
        // Withdrawing only a positive balance and depositing only a positive amount means a
        // request of zero or less leaves the account at zero.
        if (current > 0) com.obnerel.money.api.MoneyAPI.withdraw(level.getServer(), sign.account(), current);
        if (cents > 0) com.obnerel.money.api.MoneyAPI.deposit(level.getServer(), sign.account(), cents);
    }

    private static long balance(GameTestHelper helper, ShopSignBlockEntity sign) {
        return com.obnerel.money.api.MoneyAPI.balance(helper.getLevel().getServer(), sign.account());
    }

    private static ShelfBlockEntity shelf(GameTestHelper helper) {
        return (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
    }

    /** Puts a pack into the first compartment and takes it out again: now it is empty, but keeps its label. */
    private static Product labelEmpty(ShelfBlockEntity shelf, CardSet set) {
        // The seed 99 is arbitrary; only the set and variant decide the compartment's label.
        ItemStack one = BoosterPackItem.stack(set, Variant.UNLIMITED, 99L);
        // Callers rely on compartment 0 being empty before this, since exactly one pack must go
        // in.
        check(shelf.insert(0, one, 1) == 1, "one pack in");
        check(!shelf.takeOne(0).isEmpty() && shelf.count(0) == 0, "and out again");
        var product = new Product(set.id(), Variant.UNLIMITED);
        check(product.equals(shelf.label(0)), "the empty compartment keeps its label");
        return product;
    }

    /** A critter set currently in trade, or null. */
    private static CardSet inTrade(ServerLevel level) {
        // Walks the sets in CardSets order and returns the first critter set whose non-collector
        // wholesale price is positive; a negative price marks a set out of trade, as the later
        // tests check.
        for (CardSet set : CardSets.all())
            if (set.critters() && Restock.wholesale(level, new Product(set.id(), Variant.UNLIMITED), false) > 0) return set;
        // Callers check the result for null before using it.
        return null;
    }

    // ---------- An empty compartment keeps its label ----------

    @GameTest(template = TEMPLATE)
    public static void emptyCompartmentKeepsItsLabel(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        var level = helper.getLevel();
        var shelf = shelf(helper);
        CardSet a = CardSets.get("base1"), b = CardSets.get("base2");
        check(a != null && b != null, "two sets");

        var pa = labelEmpty(shelf, a);

        var other = BoosterPackItem.stack(b, Variant.UNLIMITED, 5L);
        // Compartment 0 is empty but labelled for set a, so a pack of set b is refused there.
        check(!shelf.accepts(0, other), "another kind does not go into a labelled compartment");
        // Insert without an index chooses the compartment itself: the b pack lands in compartment
        // 1 and compartment 0 stays empty.
        check(shelf.insert(other) == 1 && shelf.count(0) == 0 && shelf.count(1) == 1, "it goes into the next free one");
        check(shelf.insert(BoosterPackItem.stack(a, Variant.UNLIMITED, 6L)) == 1 && shelf.count(0) == 1, "its own kind goes back into its compartment");
        // clearLabel returns false while the compartment holds a pack; it only succeeds on an
        // empty one, as at the later check.
        check(!shelf.clearLabel(0), "a compartment with goods keeps its label");
        shelf.takeOne(0); // empty again, but with a label

        // A save and load round trip must keep the label of a compartment that holds nothing.
        var saved = shelf.saveCustomOnly(level.registryAccess());
        shelf.loadCustomOnly(saved, level.registryAccess());
        check(pa.equals(shelf.label(0)) && shelf.count(0) == 0, "the label is saved");

        // Old shelves had no saved labels: only filled compartments get one on loading.
        var old = saved.copy();
        // Removing the Label key from every compound in the Compartments list imitates a shelf
        // saved before labels were stored.
        old.getList("Compartments", net.minecraft.nbt.Tag.TAG_COMPOUND).forEach(t -> ((net.minecraft.nbt.CompoundTag) t).remove("Label"));
        shelf.loadCustomOnly(old, level.registryAccess());
        // Compartment 1 still holds the b pack, so loading gives it a label from its goods; empty
        // compartment 0 gets none.
        check(shelf.label(0) == null && shelf.label(1) != null, "old shelves: only filled compartments are labelled");
        // The full save is loaded again so the following steps start with compartment 0 labelled.
        shelf.loadCustomOnly(saved, level.registryAccess());

        check(shelf.clearLabel(0) && shelf.label(0) == null, "the owner frees the empty compartment");
        // With compartment 0 now free, a b pack still joins compartment 1, taking its count from 1
        // to 2, rather than the first empty one.
        check(shelf.insert(BoosterPackItem.stack(b, Variant.UNLIMITED, 7L)) == 1 && shelf.count(1) == 2,
                "same kind still fills its own compartment first");
        // At this point only the two b packs in compartment 1 remain, so clearAll returns two
        // stacks and also drops the label.
        check(shelf.clearAll().size() == 2 && shelf.label(1) == null, "breaking (clearAll) takes the labels too");
        helper.succeed();
    }

    // ---------- Stock room before the distributor ----------

    @GameTest(template = TEMPLATE)
    public static void refillsFromTheStockRoom(GameTestHelper helper) {
        var level = helper.getLevel();
        CardSet set = CardSets.get("base1");
        // Going by this test, the third flag switches the stock room on and the fourth, false
        // here, keeps wholesale orders off; the last value is the refill boundary in percent.
        var settings = new PriceClerk.Settings(false, true, true, false, 0, 0, 50);
        var sign = store(helper, 5_000L, settings);

        helper.setBlock(CABINET, ModBlocks.STORAGE_CABINET.get().defaultBlockState());
        var cabinet = (StorageCabinetBlockEntity) helper.getBlockEntity(CABINET);
        List<Long> seeds = new ArrayList<>();
        // Forty cabinet packs get seeds 1000 to 1039, recorded so refilled packs can be traced
        // back to the cabinet.
        for (int i = 0; i < 40; i++) {
            var pack = BoosterPackItem.stack(set, Variant.UNLIMITED, 1_000L + i);
            seeds.add(pack.get(ModComponents.BOOSTER_SEED.get()));
            check(cabinet.insert(pack) == 1, "into the cabinet");
        }
        var shelf = shelf(helper);
        labelEmpty(shelf, set);
        // Shelf packs use seeds 500 to 519, which never match a cabinet seed, so the seed count
        // below counts only moved packs.
        for (int i = 0; i < 20; i++) shelf.insert(0, BoosterPackItem.stack(set, Variant.UNLIMITED, 500L + i), 1);

        sign.scanNow();
        check(sign.scan().fixtures().cabinets().contains(helper.absolutePos(CABINET)), "the scan finds the cabinet");

        // 20 of 32 is 62.5 %, above the 50 % boundary, so the clerk leaves the compartment alone.
        PriceClerk.work(level, sign); // 20 of 32 is above the 50 % boundary — nothing moves
        check(shelf.count(0) == 20, "20 of 32 is above 50 %: nothing moved, " + shelf.count(0));

        // Taking six leaves 14 of 32, 43.75 %, below the boundary; a refill then fills to 32,
        // needing 18 packs, and the cabinet drops from 40 to 22.
        for (int i = 0; i < 6; i++) shelf.takeOne(0); // 14 left, below the boundary
        PriceClerk.work(level, sign);
        check(shelf.count(0) == FULL, "14 of 32 is below 50 %: filled up, " + shelf.count(0));
        check(cabinet.total() == 22L, "exactly 18 from the cabinet: " + cabinet.total());
        int fromCabinet = 0;
        for (var pack : shelf.items(0)) if (seeds.contains(pack.get(ModComponents.BOOSTER_SEED.get()))) fromCabinet++;
        check(fromCabinet == 18, "the very pieces of the cabinet, " + fromCabinet);
        // Stock room refills cost nothing and count as restocked, not ordered, so the balance
        // stays at 5000 cents.
        check(balance(helper, sign) == 5_000L && sign.clerkRestocked == 18 && sign.clerkOrdered == 0,
                "nothing paid");

        // With the boundary at 100 % the compartment at 31 of 32 is below it, yet with the stock
        // room and ordering both off nothing can move.
        sign.clerkSettings = new PriceClerk.Settings(false, true, false, false, 0, 0, 100);
        shelf.takeOne(0);
        PriceClerk.work(level, sign);
        check(shelf.count(0) == FULL - 1 && cabinet.total() == 22L, "stock room switched off: nothing moved");
        PriceClerk.dismiss(level, sign, null);
        helper.succeed();
    }

    // ---------- Wholesale: budget, reserve and the distributor's stock ----------

    @GameTest(template = TEMPLATE)
    public static void ordersWithinBudgetAndReserve(GameTestHelper helper) {
        var level = helper.getLevel();
        CardSet set = inTrade(level);
        check(set != null, "some set is in trade on the test world's date");
        var product = new Product(set.id(), Variant.UNLIMITED);
        long price = Restock.wholesale(level, product, false);

        // Budget of ten packs; the money above the reserve would pay for 25 → 10.
        var settings = new PriceClerk.Settings(false, true, true, true, 10 * price, 100, 100);
        var sign = store(helper, 100 + 25 * price, settings);
        var shelf = shelf(helper);
        labelEmpty(shelf, set);
        sign.scanNow();

        PriceClerk.work(level, sign);
        check(shelf.count(0) == 10, "10 packs for the budget, " + shelf.count(0));
        // Ten prices leave the account at 100 plus 15 prices.
        check(balance(helper, sign) == 100 + 15 * price, "exactly 10 wholesale prices paid");
        check(sign.clerkOrdered == 10 && sign.clerkSpent == 10 * price, "counted for today");

        // The day's spending now equals the budget, so a second work call orders nothing.
        PriceClerk.work(level, sign);
        check(shelf.count(0) == 10, "the budget is used up for today");

        // Budget switched off: only the money above the raised reserve is spent, five more packs.
        sign.clerkSettings = new PriceClerk.Settings(false, true, true, true, 0, 100 + 10 * price, 100);
        PriceClerk.work(level, sign);
        check(shelf.count(0) == 15 && balance(helper, sign) == 100 + 10 * price,
                "no limit, but the reserve stays: " + shelf.count(0));

        // Every ordered pack must be a real booster of the product with a seed set, not a blank
        // stack.
        for (var pack : shelf.items(0)) {
            check(product.equals(Product.of(pack)) && pack.get(ModComponents.BOOSTER_SEED.get()) != null,
                    "real packs with seeds");
        }
        PriceClerk.dismiss(level, sign, null);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void ordersOnlyWhatTheDistributorHasLeft(GameTestHelper helper) {
        var level = helper.getLevel();
        CardSet set = inTrade(level);
        check(set != null, "some set is in trade on the test world's date");
        var product = new Product(set.id(), Variant.UNLIMITED);
        String key = DistributorStock.printKey(set, Variant.UNLIMITED);
        // The distributor's stock for a print is a fixed total minus a sold count kept on the
        // server, so the sold count is saved to put back afterwards.
        long total = DistributorStock.total(key);
        long soldBefore = DistributorStock.sold(level.getServer(), key);
        try {
            check(total > 4, "a limited stock by default: " + total);
            // Marking all but four as sold leaves four to order, below what an empty compartment
            // would take.
            DistributorStock.setSold(level.getServer(), key, total - 4); // only four left

            var settings = new PriceClerk.Settings(false, true, false, true, 0, 0, 100);
            var sign = store(helper, 1_000_000L, settings);
            var shelf = shelf(helper);
            labelEmpty(shelf, set);
            sign.scanNow();

            PriceClerk.work(level, sign);
            check(shelf.count(0) == 4, "only the 4 left, " + shelf.count(0));
            // The order itself raises the sold count, so the distributor has none left.
            check(DistributorStock.left(level, key) == 0, "the order took them");

            // Sold out: nothing more, and the shelf stands red.
            shelf.takeOne(0);
            PriceClerk.work(level, sign);
            // clerkUnavailable counts compartments the clerk wanted to refill but could not
            // supply; here it is the one compartment below its boundary.
            check(shelf.count(0) == 3 && sign.clerkUnavailable == 1, "sold out: nothing more, one compartment red");
            PriceClerk.dismiss(level, sign, null);
        } finally {
            // Restoring in finally keeps the shared sold count intact for later tests even when a
            // check fails.
            DistributorStock.setSold(level.getServer(), key, soldBefore);
        }
        helper.succeed();
    }

    // ---------- The collector's counter supplies packs out of trade ----------

    @GameTest(template = TEMPLATE)
    public static void unlimitedDistributorInTheStoreSellsEverything(GameTestHelper helper) {
        var level = helper.getLevel();
        CardSet old = CardSets.get("base1");
        var product = new Product(old.id(), Variant.UNLIMITED);
        // Passing false asks for the ordinary distributor's price, which is negative for this set;
        // passing true includes the collector's counter and gives a positive price.
        check(Restock.wholesale(level, product, false) < 0, "First Tide Unlimited is out of trade on the test date");
        long price = Restock.wholesale(level, product, true);
        check(price > 0, "but released");

        var settings = new PriceClerk.Settings(false, true, false, true, 0, 0, 100);
        // The balance pays for exactly three packs at the collector's price, and the reserve is 0,
        // so three packs take the account to 0.
        var sign = store(helper, 3 * price, settings);
        var shelf = shelf(helper);
        labelEmpty(shelf, old);
        sign.scanNow();

        PriceClerk.work(level, sign); // the normal distributor has none
        // Without the counter the clerk spends nothing and marks the compartment as unavailable.
        check(shelf.count(0) == 0 && balance(helper, sign) == 3 * price, "the normal distributor has none");
        check(sign.clerkUnavailable == 1, "one compartment he cannot fill");

        // The counter only counts after a rescan, which sets the fixtures' unlimited flag the
        // clerk then uses.
        helper.setBlock(COLLECTOR, ModBlocks.COLLECTOR_SHOP.get().defaultBlockState());
        sign.scanNow();
        check(sign.scan().fixtures().unlimited(), "the scan finds the collector's counter");
        PriceClerk.work(level, sign);
        check(shelf.count(0) == 3 && balance(helper, sign) == 0, "three at the unlimited price, " + shelf.count(0));
        PriceClerk.dismiss(level, sign, null);
        helper.succeed();
    }

    // ---------- The presets are saved ----------

    @GameTest(template = TEMPLATE)
    public static void settingsAreSaved(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        var level = helper.getLevel();
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        // Distinct values in every field, so a round trip that dropped or swapped any of them
        // would fail the equality check.
        var s = new PriceClerk.Settings(false, true, false, true, 12_345, 678, 75);
        sign.clerkSettings = s;
        var saved = sign.saveCustomOnly(level.registryAccess());

        sign.clerkSettings = PriceClerk.Settings.DEFAULT;
        sign.loadCustomOnly(saved, level.registryAccess());
        check(s.equals(sign.clerkSettings()), "loaded again: " + sign.clerkSettings());

        // Old signs without presets get the defaults.
        var old = saved.copy();
        // Removing ClerkSettings imitates a sign saved before presets existed; loading must fall
        // back to DEFAULT rather than keep the current value.
        old.remove("ClerkSettings");
        sign.loadCustomOnly(old, level.registryAccess());
        check(PriceClerk.Settings.DEFAULT.equals(sign.clerkSettings()), "old signs: defaults");

        // Boundaries and amounts are clamped.
        check(new PriceClerk.Settings(true, true, true, true, -5, -5, 500).threshold() == 100
                && new PriceClerk.Settings(true, true, true, true, -5, -5, 0).budget() == 0, "clamped");
        helper.succeed();
    }

    // ---------- Every clerk works at his own pace ----------

    @GameTest(template = TEMPLATE)
    public static void paceIsSavedAndUsed(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        var level = helper.getLevel();
        var sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);

        // An explicit pace of 30 seconds overrides the server's CLERK_SECONDS setting, which
        // DEFAULT falls back to.
        var s = PriceClerk.Settings.DEFAULT.withSeconds(30);
        check(s.effectiveSeconds() == 30, "own pace: " + s.effectiveSeconds());
        check(PriceClerk.Settings.DEFAULT.effectiveSeconds() == Config.CLERK_SECONDS.get(),
                "without a pace of his own he goes by the server: " + PriceClerk.Settings.DEFAULT.effectiveSeconds());

        sign.clerkSettings = s;
        var saved = sign.saveCustomOnly(level.registryAccess());
        sign.clerkSettings = PriceClerk.Settings.DEFAULT;
        sign.loadCustomOnly(saved, level.registryAccess());
        check(sign.clerkSettings().seconds() == 30, "pace after loading: " + sign.clerkSettings().seconds());

        // Switching the other presets does not touch the pace.
        check(s.withThreshold(75).seconds() == 30 && s.withAmounts(1, 2).seconds() == 30, "a switch lost the pace");
        // The pace is kept within 0 to 600: minus three becomes 0 and 100000 becomes 600.
        check(s.withSeconds(-3).seconds() == 0 && s.withSeconds(100_000).seconds() == 600, "not clamped");
        helper.succeed();
    }

    // ---------- The collector really only has his critter goods ----------

    @GameTest(template = TEMPLATE)
    public static void collectorCounterOrdersOnlyCritterGoods(GameTestHelper helper) {
        var level = helper.getLevel();
        check(Restock.atCollector(new Product("base1", Variant.UNLIMITED)),
                "critter boosters at the collector's counter");
        // None of these three sets is critter goods, so the collector's counter does not stock
        // them.
        for (String id : new String[]{"duel_lob", "arcane_lea", "bb2000bc"})
            check(!Restock.atCollector(new Product(id, Variant.UNLIMITED)), id + " not at the collector's counter");

        CardSet duel = CardSets.get("duel_lob");
        var product = new Product(duel.id(), Variant.UNLIMITED);
        // The duel set is out of trade for the ordinary distributor, and the counter does not
        // carry it either, so neither source can fill it.
        check(Restock.wholesale(level, product, false) < 0, "LOB Unlimited is out of trade on the test date");
        var settings = new PriceClerk.Settings(false, true, false, true, 0, 0, 100);
        var sign = store(helper, 1_000_000L, settings);
        var shelf = shelf(helper);
        labelEmpty(shelf, duel);

        helper.setBlock(COLLECTOR, ModBlocks.COLLECTOR_SHOP.get().defaultBlockState());
        sign.scanNow();
        check(sign.scan().fixtures().unlimited(), "the scan finds the collector's counter");
        PriceClerk.work(level, sign);
        // Even with the counter found, nothing is bought and the million cents stay untouched.
        check(shelf.count(0) == 0 && balance(helper, sign) == 1_000_000L,
                "no out-of-trade duel boosters, no money spent");
        check(sign.clerkUnavailable == 1, "one compartment he cannot fill");
        PriceClerk.dismiss(level, sign, null);
        helper.succeed();
    }
}
