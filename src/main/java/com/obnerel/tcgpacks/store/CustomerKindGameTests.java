/*
 * Tests the customer kinds of Shopper in two ways: statistical runs over many seeded random
 * visits, and in-world runs with spawned customers, a shelf, a sign and a register. The
 * statistical tests check how kinds are shared out, budget ranges, how many items each kind takes
 * and which goods each taste prefers. A revenue simulation compares a visit model without kinds
 * (visitOld) against one with kinds (visitNew) on shelves built by typicalStore from market
 * prices. visitNew walks the shelves in the order given by order, calling Shopper.choose on each
 * shelf with the budget and wants still left. All money is in cents.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * {@link Shopper}: who comes through the door, and what they take.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CustomerKindGameTests {

    /**
     * The class only holds static tests and helpers, so it is never instantiated.
     */
    private CustomerKindGameTests() {}

    /**
     * Throws GameTestAssertException with the given message when the condition is false, failing
     * the running test; the static helpers below use it too.
     */
    private static void check(boolean ok, String what) {
        if (!ok) throw new GameTestAssertException(what);
    }

    /**
     * The roll(...) border checks pass the draw first and then four shares. The expected results
     * put small first, then casual, wealthy and rich, with normal last: with 0.2, 0.3, 0.12 and
     * 0.06, casual covers 0.2–0.5, wealthy 0.5–0.62 and rich 0.62–0.68. So 0.55 gives WEALTHY and
     * 0.70 gives NORMAL.
     */
    @GameTest(template = "gametest_platform")
    public static void kindsAreSharedAsConfigured(GameTestHelper helper) {
        // A fixed seed makes the statistical run repeat exactly.
        RandomSource random = RandomSource.create(7);
        int[] counts = new int[Shopper.Kind.values().length];
        // With 60,000 rolls the standard error of a share near 0.3 is about sqrt(0.21/60000) ≈
        // 0.0019, so the 0.01 tolerance below is about five standard errors.
        int n = 60_000;
        for (int i = 0; i < n; i++) {
            Shopper.Kind kind = Shopper.Kind.roll(random);
            counts[kind.ordinal()]++;
            long b = Shopper.budget(kind, random);
            double[] range = kind.budgetRange();
            // budgetRange is in dollars and budget in cents. The bounds are scaled by 100 and
            // rounded, with one cent of slack on each side: a 5–20 range accepts 499 to 2001.
            check(b >= Math.round(range[0] * 100) - 1 && b <= Math.round(range[1] * 100) + 1,
                    kind + " budget " + b + " outside " + range[0] + "-" + range[1] + " $");
        }
        double[] want = new double[] {
            Config.SMALL_SHARE.get(), Config.CASUAL_SHARE.get(), 0, Config.WEALTHY_SHARE.get(),
            Config.RICH_SHARE.get()
        };
        // Normal takes whatever the four configured shares leave: with 0.2, 0.3, 0.12 and 0.06 it
        // gets 0.32.
        want[Shopper.Kind.NORMAL.ordinal()] = 1 - want[0] - want[1] - want[3] - want[4];
        for (var kind : Shopper.Kind.values()) {
            double share = (double) counts[kind.ordinal()] / n;
            // Each observed share must lie within an absolute 0.01 of its configured share.
            check(
                    Math.abs(share - want[kind.ordinal()]) < 0.01,
                    kind + " " + want[kind.ordinal()] + ", was " + share);
        }
        // Where the borders between the kinds lie
        check(
                Shopper.Kind.roll(0.00, 0.2, 0.3, 0.12, 0.06) == Shopper.Kind.SMALL
                        && Shopper.Kind.roll(0.30, 0.2, 0.3, 0.12, 0.06) == Shopper.Kind.CASUAL
                        && Shopper.Kind.roll(0.55, 0.2, 0.3, 0.12, 0.06) == Shopper.Kind.WEALTHY
                        && Shopper.Kind.roll(0.65, 0.2, 0.3, 0.12, 0.06) == Shopper.Kind.RICH
                        && Shopper.Kind.roll(0.70, 0.2, 0.3, 0.12, 0.06) == Shopper.Kind.NORMAL,
                "roll borders");
        // Empty and unknown ids both fall back to NORMAL, the kind used for customers that have no
        // stored id.
        check(
                Shopper.Kind.of("") == Shopper.Kind.NORMAL
                        && Shopper.Kind.of("xyz") == Shopper.Kind.NORMAL
                        && Shopper.Kind.of("rich") == Shopper.Kind.RICH
                        && Shopper.Kind.of("small") == Shopper.Kind.SMALL
                        && Shopper.Kind.of("casual") == Shopper.Kind.CASUAL
                        && Shopper.Kind.of("wealthy") == Shopper.Kind.WEALTHY,
                "ids, missing = normal");
        // An empty id falls back to ANY.
        check(
                Shopper.Taste.of("") == Shopper.Taste.ANY
                        && Shopper.Taste.of("cards") == Shopper.Taste.CARDS
                        && Shopper.Taste.of("sealed") == Shopper.Taste.SEALED,
                "tastes, missing = any");
        // A log-uniform pick at fraction 0.5 between $1 and $100 is exp(0.5·ln 100) = $10,
        // returned in cents as 1000.
        check(
                Shopper.logUniform(1, 100, 0.5) == 1000,
                "log scale: halfway between $1 and $100 is $10");
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void smallCustomerTakesLittle(GameTestHelper helper) {
        RandomSource random = RandomSource.create(3);
        // Two cheap cards and two sealed goods. Each offer uses the same value twice, and each has
        // a stock count.
        List<Shopper.Offer> items = List.of(
                new Shopper.Offer(15, 15, 10, true),
                new Shopper.Offer(40, 40, 5, true),
                new Shopper.Offer(329, 329, 32, false),
                new Shopper.Offer(1200, 1200, 3, false));
        int took = 0;
        int visits = 2000;
        for (int i = 0; i < visits; i++) {
            // The budget differs every visit, so the shelf order differs too:
            long budget = Shopper.budget(Shopper.Kind.SMALL, random);
            // A mutable copy is needed because List.of is immutable and Util.shuffle would throw
            // on it.
            List<Shopper.Offer> shelf = new ArrayList<>(items);
            Util.shuffle(shelf, random);
            // The taste is rolled for a non-collector, and 50 is passed to wants in the place
            // where visitNew passes the store's stock.
            Shopper.Choice choice = Shopper.choose(Shopper.Kind.SMALL, Shopper.Taste
                    .roll(random, false), shelf, budget, Shopper.wants(Shopper.Kind.SMALL, random, 50), random);
            // Spending may never exceed the budget drawn for that visit.
            check(choice.spent() <= budget, "never beyond her purse");
            took += choice.items();
        }
        // Across 2000 visits the total must lie strictly between 1500 and 2600 items, i.e. 0.75 to
        // 1.3 per visit.
        check(
                took > visits * 3 / 4 && took < visits * 13 / 10,
                "about one item each, " + took + " in " + visits);
        // Nothing she can afford: she takes nothing
        Shopper.Choice poor = Shopper.choose(
                Shopper.Kind.SMALL, List.of(new Shopper.Offer(500, 500, 5, false)), 30, 1, random);
        // A 500 ct offer against a 30 ct budget must yield no items and be flagged tooPoor, not
        // tooDear, so the two ways of leaving empty-handed stay distinct.
        check(poor.items() == 0 && poor.tooPoor() && !poor.tooDear(), "nothing she can afford: she goes, nobody's fault");
        // The littlest customers glance at one or two shelves
        check(
                Shopper.plan(Shopper.Kind.SMALL, random, 10) <= 2
                        && Shopper.showcasesFirst(Shopper.Taste.CARDS, false)
                        && !Shopper.showcasesFirst(Shopper.Taste.SEALED, false)
                        && Shopper.showcasesFirst(Shopper.Taste.SEALED, true),
                "a look at one or two shelves; card buyers and collectors start at the showcases");
        helper.succeed();
    }

    /**
     * Budget and wants are far out of reach here, so after each item only the continue chance
     * decides whether she goes on. The item count is then geometric with mean 1/(1 − p): p = 0.5
     * gives 2 items on average.
     */
    @GameTest(template = "gametest_platform")
    public static void oneItemThenGoOnOrPay(GameTestHelper helper) {
        RandomSource random = RandomSource.create(21);
        // Six offers with plenty of stock each, cards and sealed goods in turn.
        List<Shopper.Offer> items = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // Prices rise by 500 ct per offer; even offers are cards and odd ones sealed, with 50
            // in stock each (300 items in all).
            items.add(new Shopper.Offer(2000 + 500 * i, 2500 + 500.0 * i, 50, i % 2 == 0));
        }
        // Richer kinds take more items.
        double previous = 0;
        for (var kind : List.of(
                Shopper.Kind.CASUAL,
                Shopper.Kind.NORMAL,
                Shopper.Kind.WEALTHY,
                Shopper.Kind.RICH)) {
            long taken = 0;
            int visits = 3000;
            for (int v = 0; v < visits; v++) {
                // No budget and wants too big to reach: only the chance to go on decides
                Shopper.Choice c = Shopper.choose(kind, Shopper.Taste.ANY, items, Long.MAX_VALUE, 1000, random);
                taken += c.items();
                // Any visit that took something must end with done set, never by running out of
                // offers.
                check(c.done() || c.items() == 0, "she stops only by deciding to pay");
            }
            double avg = (double) taken / visits;
            // The expected mean of the geometric count; the check allows 15 % either way.
            double expected = 1 / (1 - kind.continueChance());
            check(Math.abs(avg - expected) < expected * 0.15, kind + ": " + avg + " items, expected about " + expected);
            // Averages must rise strictly in the listed order CASUAL, NORMAL, WEALTHY, RICH.
            check(avg > previous, kind + " takes more than the kind below: " + avg + " vs " + previous);
            previous = avg;
        }
        // And which goods: card buyers take cards, sealed buyers take sealed goods.
        for (var taste : List.of(Shopper.Taste.CARDS, Shopper.Taste.SEALED)) {
            // Counts taken card items against all taken items over 3000 normal visits for each
            // taste.
            long cardItems = 0;
            long taken = 0;
            for (int v = 0; v < 3000; v++) {
                // Shuffled per visit so the position on the shelf cannot decide what she prefers.
                List<Shopper.Offer> shelf = new ArrayList<>(items);
                Util.shuffle(shelf, random);
                Shopper.Choice c = Shopper.choose(Shopper.Kind.NORMAL, taste, shelf, Long.MAX_VALUE, 1000, random);
                // take() holds one count per offer at the same index as the shelf passed to
                // choose, so shelf.get(i) tells whether take()[i] counts cards.
                for (int i = 0; i < shelf.size(); i++) {
                    taken += c.take()[i];
                    cardItems += shelf.get(i).card() ? c.take()[i] : 0;
                }
            }
            // The max with 1 avoids dividing by zero if nothing at all was taken.
            double share = (double) cardItems / Math.max(1, taken);
            // Card buyers must take more than 85 % cards, and sealed buyers less than 15 %.
            check(taste == Shopper.Taste.CARDS ? share > 0.85 : share < 0.15, taste + ": cards share " + share);
        }
        helper.succeed();
    }

    @GameTest(template = "gametest_platform")
    public static void richCustomerBuysMuchButLimited(GameTestHelper helper) {
        RandomSource random = RandomSource.create(11);
        // Today's typical store: boosters, sealed goods and two card showcases priced by the
        // market.
        List<List<Shopper.Offer>> shelves = typicalStore(helper.getLevel(), Market.today(helper.getLevel()));
        int stock = stock(shelves);
        // The rich cap is the configured share of total stock, rounded up: stock 200 with a share
        // of 0.25 would give 50.
        int cap = (int) Math.ceil(stock * Config.RICH_MAX_STOCK_SHARE.get());
        long richItems = 0;
        long normalItems = 0;
        int visits = 2000;
        for (int i = 0; i < visits; i++) {
            var rich = visitNew(shelves, Shopper.Kind.RICH, false, random);
            // Visit.items counts items; the next two checks use the cents spent.
            check(rich.items <= cap, "never more than " + cap + " of " + stock + ", took " + rich.items);
            check(rich.spent <= rich.budget, "never beyond the budget");
            // Every item bought must cost at least richMinPrice on average, since spent ≥ items ×
            // richMinPrice.
            check(
                    rich.items == 0 || rich.spent >= rich.items * Shopper.richMinPrice(),
                    "she bought something cheap");
            richItems += rich.spent;
            normalItems += visitNew(shelves, Shopper.Kind.NORMAL, false, random).spent;
            // A normal customer has no item cap: wants returns Integer.MAX_VALUE whatever the
            // stock.
            check(
                    Shopper.wants(Shopper.Kind.NORMAL, random, stock) == Integer.MAX_VALUE,
                    "normal: no cap, the chance decides");
        }
        double richAvg = (double) richItems / visits;
        double normalAvg = (double) normalItems / visits;
        TCGPacks.LOGGER.info("Customer kinds: rich spends {} ct per visit, normal {}", richAvg, normalAvg);
        // Rich customers must spend more than ten times what normal ones spend per visit.
        check(richAvg > 10 * normalAvg, "rich spends far more than normal: " + richAvg + " vs " + normalAvg);
        // Cards, no matter how cheap, are not bought by the dozen
        check(
                Shopper.choose(
                                        Shopper.Kind.RICH,
                                        List.<Shopper.Offer>of(new Shopper.Offer(5, 5, 50, true)),
                                        100000,
                                        30,
                                        random)
                        .items()
                        == 0,
                "a rich customer does not buy fifty cards at five cents");
        // A small store: she leaves at least half of it
        check(
                Shopper.wants(Shopper.Kind.RICH, random, 4) <= 2,
                "a store with four packs: she leaves at least two");
        helper.succeed();
    }

    /**
     * What the customer kinds do to takings: customers per minute times money per visit,
     * before the kinds ({@link #visitOld}) and after ({@link #visitNew}), on two days.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 400)
    public static void revenueSimulation(GameTestHelper helper) {
        // Each day builds its own shelves from that day's prices, then simulates visits under both
        // models.
        ServerLevel level = helper.getLevel();
        // Customers per minute in the model without kinds, used only to scale takings.
        double oldRate = 2.0;
        // Uses the config default rather than the live value, so the result does not depend on a
        // server's settings.
        double newRate = Config.CUSTOMERS_PER_MINUTE.getDefault();
        StringBuilder report = new StringBuilder();
        List<LocalDate> days = new ArrayList<>();
        days.add(Market.today(level));
        // A second, fixed day, so the simulation also runs on another day's prices.
        days.add(LocalDate.of(2024, 4, 25));
        for (var day : days) {
            List<List<Shopper.Offer>> shelves = typicalStore(level, day);
            check(stock(shelves) > 50, "a store to simulate on " + day);
            // Reseeded per day, so each day's run repeats exactly.
            RandomSource random = RandomSource.create(99);
            int visits = 40_000;
            double oldTakings = 0;
            double newTakings = 0;
            long[] perKind = new long[Shopper.Kind.values().length];
            int[] buyers = new int[Shopper.Kind.values().length];
            for (int i = 0; i < visits; i++) {
                // Each iteration draws one old-model and one new-model visit from the same random
                // stream, with the collector flag drawn separately for each.
                oldTakings += visitOld(shelves, random.nextDouble() < Config.COLLECTOR_SHARE.get(), random);
                var kind = Shopper.Kind.roll(random);
                var v = visitNew(
                        shelves, kind, random.nextDouble() < Config.COLLECTOR_SHARE.get(), random);
                newTakings += v.spent;
                perKind[kind.ordinal()] += v.spent;
                buyers[kind.ordinal()]++;
            }
            // Takings are in cents; dividing by visits and by 100 gives dollars per visit.
            double oldPerVisit = oldTakings / visits / 100;
            double newPerVisit = newTakings / visits / 100;
            // Takings per minute after over before: 1.0 customers × $30 against 2.0 × $20 gives
            // 30/40 = 0.75.
            double ratio = newRate * newPerVisit / (oldRate * oldPerVisit);
            String line = String.format(
                    Locale.ROOT,
                    "%s (%d goods): before %.2f customers/min x $%.2f = $%.2f/min; after %.2f x $%.2f = $%.2f/min (%.0f %%); per visit "
                            + "small $%.2f, casual $%.2f, normal $%.2f, wealthy $%.2f, rich $%.2f",
                    day,
                    stock(shelves),
                    oldRate,
                    oldPerVisit,
                    oldRate * oldPerVisit,
                    newRate,
                    newPerVisit,
                    newRate * newPerVisit,
                    ratio * 100,
                    perKind[0] / 100.0 / Math.max(1, buyers[0]),
                    perKind[1] / 100.0 / Math.max(1, buyers[1]),
                    perKind[2] / 100.0 / Math.max(1, buyers[2]),
                    perKind[3] / 100.0 / Math.max(1, buyers[3]),
                    perKind[4] / 100.0 / Math.max(1, buyers[4]));
            TCGPacks.LOGGER.info("Revenue simulation: {}", line);
            report.append(line).append('\n');
            // The new model must keep between 35 % and 130 % of the old takings per minute.
            check(ratio > 0.35 && ratio < 1.3, "takings per minute in range: " + line);
            // Spending per visit must rise strictly with the ordinal, i.e. in enum order from
            // small to rich; max(1, …) guards kinds that never came.
            for (int k = 1; k < perKind.length; k++) {
                double more = (double) perKind[k] / Math.max(1, buyers[k]);
                double less = (double) perKind[k - 1] / Math.max(1, buyers[k - 1]);
                check(
                        more > less,
                        Shopper.Kind.values()[k].id + " spends more per visit than "
                                + Shopper.Kind.values()[k - 1].id + ": " + line);
            }
        }
        // The configured default rate may be at most half the old 2.0; 1e-9 absorbs floating-point
        // error.
        check(newRate <= oldRate * 0.5 + 1e-9, "at most half the customers of before");
        helper.succeed();
    }

    /**
     * A customer saved without {@code Kind}, {@code Budget} and {@code Wants}: she loads as a
     * normal customer, with unlimited wants and without a budget.
     */
    @GameTest(template = "gametest_platform")
    public static void oldCustomersLoadAsNormal(GameTestHelper helper) {
        // Builds the shared store layout, so the customer has a sign to walk to.
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        // Spawned without a kind argument, then stripped of the three keys, to stand for a
        // customer saved without them.
        CitizenEntity old = Customer.spawn(
                level, helper.absolutePos(StoreGameTests.OUTSIDE), helper.absolutePos(StoreGameTests.SIGN));
        check(old != null, "customer role missing");
        // The keys are removed from the customer's data before it is saved and loaded again.
        var d = Customer.data(old);
        d.remove("Kind");
        d.remove("Budget");
        d.remove("Wants");
        CitizenEntity loaded = reload(level, old);
        check(Customer.kind(loaded) == Shopper.Kind.NORMAL, "no Kind = normal");
        // A missing budget reads back as Long.MAX_VALUE, i.e. no spending limit.
        check(Customer.budget(loaded) == Long.MAX_VALUE, "no Budget = no limit, as before");
        check(Customer.wantsLeft(Customer.data(loaded)) == Integer.MAX_VALUE, "no Wants = no limit");
        // A rich customer brings a purse, and keeps it when saved again
        CitizenEntity rich = Customer.spawn(
                level,
                helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN),
                Shopper.Kind.RICH);
        check(rich != null, "rich customer");
        long budget = Customer.budget(rich);
        // The rich minimum is in dollars, so it is scaled to cents, with one cent of rounding
        // slack.
        check(
                budget >= Math.round(Config.RICH_BUDGET_MIN.get() * 100) - 1,
                "a rich budget: " + budget);
        CitizenEntity back = reload(level, rich);
        check(Customer.kind(back) == Shopper.Kind.RICH && Customer.budget(back) == budget, "kind and budget survive a save");
        // All four entities are discarded so they do not linger in the level.
        old.discard();
        rich.discard();
        loaded.discard();
        back.discard();
        helper.succeed();
    }

    /**
     * Round-trips a citizen through NBT. The returned copy is created from the tag only and is not
     * added to the level.
     */
    private static CitizenEntity reload(ServerLevel level, CitizenEntity c) {
        CompoundTag tag = new CompoundTag();
        // Entity.save reports false when it writes nothing, which would leave the tag useless.
        check(c.save(tag), "saved");
        // Without UUID the copy keeps the fresh id from its construction instead of taking the
        // original's.
        tag.remove("UUID");
        CitizenEntity copy = (CitizenEntity) EntityType.create(tag, level)
                .orElse(null);
        check(copy != null, "loaded again");
        return copy;
    }

    /**
     * A rich customer in the store. She wears a jacket, takes at least one pack but no more
     * than her share of the stock, brings all of it to the register, and leaves after paying.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void richCustomerInTheStore(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        // Goods are placed directly into the test store's shelf.
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        // Four stacks of a booster dear enough for her
        int full = 0;
        // The cheapest booster that still meets the rich minimum price, so a rich customer can buy
        // it.
        var product = dearBooster(level);
        var dear = CardSets.get(product.setId());
        // Four stacks of 32 packs; insert returns how many fit, so full may be below 128.
        for (int i = 0; i < 4; i++) {
            ItemStack pack = BoosterPackItem.stack(
                    dear, product.variant(), RandomSource.create(50 + i));
            pack.setCount(32);
            full += shelf.insert(pack);
        }
        int before = shelf.count();
        // The shelf must hold exactly what was inserted, and at least one pack.
        check(before == full && before > 0, "a full shelf: " + before);
        var owner = helper.makeMockPlayer(GameType.SURVIVAL);
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        // The price is a quarter of the market booster price, but at least 1 ct, so the packs sell
        // well below their worth.
        sign.setPrice(product, Math.max(1, Market.boosterPrice(level, dear, product.variant()) / 4));
        // Toggling by the owner opens the store; trading() confirms it, and the status from scan()
        // explains a failure.
        sign.toggle(owner);
        check(sign.trading(), "store opens: " + sign.scan().status());

        CitizenEntity c = Customer.spawn(
                level,
                helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN),
                Shopper.Kind.RICH);
        check(c != null, "customer role missing");
        // A rich customer keeps the plain customer role; the kind does not change the role.
        check(c.roleId().equals(Customer.ROLE) && Customer.is(c), "a plain customer after all");
        Customer.shopFreely(c);
        boolean jacket = false;
        // Looks for a torso layer whose part is the jacket.
        for (var layer : c.look().layers())
            jacket |= layer.slot().equals("torso")
                    && layer.part().equals(ResourceLocation.parse("tycooncitizens:jacket"));
        check(jacket, "rich customers wear a jacket: " + c.look());
        // The cap is measured against the stock at the start, rounded up.
        int cap = (int) Math.ceil(before * Config.RICH_MAX_STOCK_SHARE.get());
        ServerPlayer cashier = FakePlayerFactory.getMinecraft(level);
        // The account balance before the sale, to prove payment later.
        long balance = MoneyAPI.balance(level.getServer(), sign.account());
        // One-element arrays, because the lambda below can only capture effectively final locals
        // and still needs to update these values.
        boolean[] served = {false};
        int[] took = {0};
        // Polled until she waits at the register; she is served once, then must leave.
        helper.succeedWhen(() -> {
            RegisterBlockEntity register =
                    (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
            if (!served[0]) {
                // Throwing here retries on a later tick until she is in the queue state and ready
                // to pay at the register.
                if (!"queue".equals(Customer.state(c)) || !Customer.readyToPay(level, c, register)) {
                    throw new GameTestAssertException(
                            "waiting for her at the register, state " + Customer.state(c));
                }
                // Packs taken are measured by how much the shelf count dropped.
                took[0] = before - shelf.count();
                check(took[0] >= 1, "a rich customer takes packs, took " + took[0]);
                check(took[0] <= cap, "but at most " + cap + " of " + before + ", took " + took[0]);
                // Every pack taken must be on her bill, so none is lost between the shelf and the
                // register.
                check(
                        Checkout.bill(level, c).items().stream()
                                        .mapToInt(item -> item.stack().getCount()).sum()
                                == took[0],
                        "all of it in her cart");
                // Served only once; the flag sends later polls straight to the leave and payment
                // checks.
                register.serve(cashier);
                served[0] = true;
            }
            // After serving, polls go on until she is leaving or removed and the account balance
            // has risen.
            check(
                    "leave".equals(Customer.state(c)) || c.isRemoved(),
                    "she leaves after paying");
            check(
                    MoneyAPI.balance(level.getServer(), sign.account()) > balance,
                    "paid");
            TCGPacks.LOGGER.info("Rich customer took {} of {} packs", took[0], before);
            // Removed once everything has passed, so she does not outlive the test.
            c.discard();
        });
    }

    /**
     * The cheapest booster of the day that still reaches {@link Shopper#richMinPrice()}.
     */
    static Product dearBooster(ServerLevel level) {
        // Scans every variant of every set with boosters. With prices 800, 1500 and 3000 ct and a
        // 1000 ct minimum, it picks 1500.
        Product best = null;
        long bestPrice = Long.MAX_VALUE;
        for (var set : CardSets.all()) {
            if (!set.hasBoosters()) continue;
            for (var v : set.variants()) {
                long price = Market.boosterPrice(level, set, v);
                if (price >= Shopper.richMinPrice() && price < bestPrice) {
                    best = new Product(set.id(), v);
                    bestPrice = price;
                }
            }
        }
        // Fails the test when no booster reaches the rich minimum on that day.
        check(best != null, "no booster worth " + Shopper.richMinPrice() + " ct on the test day");
        return best;
    }

    /**
     * Items taken, cents spent and the budget drawn, both in cents.
     */
    private record Visit(int items, long spent, long budget) {}

    /**
     * The store of a given day: the booster packs of the newest released set, a shelf of
     * its sealed goods, and two showcases of cards.
     */
    static List<List<Shopper.Offer>> typicalStore(ServerLevel level, LocalDate day) {
        // The newest set with boosters released by that day
        var set = CardSets.all().stream()
                .filter(s -> s.hasBoosters() && !s.release().isAfter(day))
                .max(Comparator.comparing(CardSet::release))
                .orElse(StoreGameTests.set());
        // One booster offer per variant whose print has begun and has a positive price that day,
        // 32 in stock, priced at its worth.
        List<Shopper.Offer> boosters = new ArrayList<>();
        for (var v : set.variants()) {
            var print = set.print(v);
            if (print == null || day.isBefore(print.from())) continue;
            long p = print.booster().at(day);
            if (p > 0) boosters.add(new Shopper.Offer(p, p, 32, false));
        }
        List<Shopper.Offer> sealed = new ArrayList<>();
        for (var product : set.products()) {
            if (day.isBefore(product.from())) continue;
            long p = product.prices().at(day);
            // At most three sealed products with a positive price, 6 in stock each.
            if (p > 0 && sealed.size() < 3) sealed.add(new Shopper.Offer(p, p, 6, false));
        }
        // The first booster offer also goes on the sealed shelf. It is the same object, so stock()
        // counts it twice.
        if (!boosters.isEmpty()) sealed.add(boosters.get(0));
        // A box for every variant that has a box price that day
        for (var v : set.variants()) {
            // Four boxes per variant with a positive box price.
            long p = Market.boxPrice(day, set, v);
            if (p > 0) sealed.add(new Shopper.Offer(p, p, 4, false));
        }
        // Cards: spread evenly from the cheapest to the dearest
        List<long[]> cards = new ArrayList<>();
        // Each card is priced in the unlimited variant, falling back to the set's first card
        // variant; cards with no positive price are skipped.
        for (var card : set.cards()) {
            long p = Market.cardPrice(day, card, Variant.UNLIMITED);
            if (p <= 0) p = Market.cardPrice(day, card,
                    set.cardVariants().isEmpty() ? Variant.UNLIMITED : set.cardVariants().get(0));
            if (p > 0) cards.add(new long[] {p});
        }
        // Sorted from cheapest to dearest, so the picks below spread across the price range.
        cards.sort(Comparator.comparingLong(e -> e[0]));
        List<Shopper.Offer> case1 = new ArrayList<>();
        List<Shopper.Offer> case2 = new ArrayList<>();
        // At most 24 cards, split between two showcases.
        int picks = Math.min(24, cards.size());
        for (int i = 0; i < picks; i++) {
            // Index i·size/picks spreads the picks evenly: with 100 cards, i = 0, 1 and 23 take
            // cards 0, 4 and 95. With 24 or fewer cards, each card is taken once.
            long p = cards.get(i * cards.size() / picks)[0];
            (i % 2 == 0 ? case1 : case2).add(new Shopper.Offer(p, p, 3, true));
        }
        List<List<Shopper.Offer>> shelves = new ArrayList<>();
        shelves.add(boosters);
        shelves.add(sealed);
        shelves.add(case1);
        shelves.add(case2);
        // Empty shelves are dropped, so shelves.size() in visitNew counts only shelves with goods.
        shelves.removeIf(List::isEmpty);
        return shelves;
    }

    /**
     * Sums stock counts over all offers on all shelves.
     */
    private static int stock(List<List<Shopper.Offer>> shelves) {
        int n = 0;
        for (var shelf : shelves) for (var item : shelf) n += item.count();
        return n;
    }

    /**
     * A shelf counts as a showcase when its first offer is a card; every shelf from typicalStore
     * holds either only cards or no cards.
     */
    private static boolean showcase(List<Shopper.Offer> shelf) {
        return !shelf.isEmpty() && shelf.get(0).card();
    }

    /**
     * The shelves in random order, the showcases first if asked.
     */
    private static List<List<Shopper.Offer>> order(
            List<List<Shopper.Offer>> shelves, boolean showcasesFirst, RandomSource random) {
        // When showcasesFirst is false, every shelf goes to rest and the result is simply a
        // shuffle.
        List<List<Shopper.Offer>> cases = new ArrayList<>();
        List<List<Shopper.Offer>> rest = new ArrayList<>();
        for (var shelf : shelves) (showcasesFirst && showcase(shelf) ? cases : rest).add(shelf);
        Util.shuffle(cases, random);
        Util.shuffle(rest, random);
        cases.addAll(rest);
        return cases;
    }

    /**
     * The visiting order of a customer: card buyers and collectors start at the showcases,
     * and the big kinds begin with the shelf holding the dearest of what they like.
     */
    private static List<List<Shopper.Offer>> order(
            List<List<Shopper.Offer>> shelves,
            Shopper.Kind kind,
            Shopper.Taste taste,
            boolean collector,
            RandomSource random) {
        boolean cases = Shopper.showcasesFirst(taste, collector);
        List<List<Shopper.Offer>> ordered = order(shelves, cases, random);
        // Big kinds re-sort the shuffled order by the highest worth among the offers their taste
        // likes, dearest first. A shelf with nothing liked scores 0 and goes last. List.sort is
        // stable, so ties keep their shuffled order.
        if (kind.big()) {
            Comparator<List<Shopper.Offer>> dearest =
                    Comparator.<List<Shopper.Offer>>comparingDouble(shelf -> -shelf.stream()
                            .filter(o -> taste.likes(o.card()))
                            .mapToDouble(Shopper.Offer::worth)
                            .max()
                            .orElse(0));
            // When showcases come first, they stay ahead of all other shelves and are sorted by
            // the dearest-first order only among themselves.
            var byPurse = cases
                    ? Comparator.<List<Shopper.Offer>>comparingInt(
                                    shelf -> showcase(shelf) ? 0 : 1)
                            .thenComparing(dearest)
                    : dearest;
            ordered.sort(byPurse);
        }
        return ordered;
    }

    /**
     * A visit as before the customer kinds: one to three shelves, at most one offer taken
     * from each, sealed goods sometimes twice.
     */
    private static long visitOld(List<List<Shopper.Offer>> shelves, boolean collector, RandomSource random) {
        // One to three shelves per visit, with no budget and no item limit.
        int plan = 1 + random.nextInt(3);
        long spent = 0;
        // The collector flag alone decides whether showcases come first.
        for (var shelf : order(shelves, collector, random)) {
            // The plan is checked before it is decremented, so exactly plan shelves are looked at.
            if (plan-- <= 0) break;
            List<Shopper.Offer> stock = new ArrayList<>(shelf);
            Util.shuffle(stock, random);
            for (var offer : stock) {
                // Each offer is tried in random order with the buy chance for its price-to-worth
                // ratio; the first accepted offer ends that shelf.
                if (random.nextDouble() >= Customer.buyChance(offer.price() / offer.worth())) {
                    continue;
                }
                // Non-card goods are taken twice with a 25 % chance; cards only ever once.
                int n = !offer.card() && random.nextFloat() < 0.25F ? 2 : 1;
                spent += n * offer.price();
                break;
            }
        }
        return spent;
    }

    /** One visit of a customer of the given kind to the store. */
    private static Visit visitNew(
            List<List<Shopper.Offer>> shelves, Shopper.Kind kind, boolean collector, RandomSource random) {
        // Budget, wants and shelf plan are drawn once per visit and then used up across shelves.
        long budget = Shopper.budget(kind, random);
        int wants = Shopper.wants(kind, random, stock(shelves));
        int plan = Shopper.plan(kind, random, shelves.size());
        long left = budget;
        int items = 0;
        Shopper.Taste taste = Shopper.Taste.roll(random, collector);
        for (var shelf : order(shelves, kind, taste, collector, random)) {
            // The visit ends when the plan is exhausted, the wanted item count is reached or the
            // budget is spent.
            if (plan-- <= 0 || wants - items <= 0 || left <= 0) break;
            List<Shopper.Offer> stock = new ArrayList<>(shelf);
            Util.shuffle(stock, random);
            // choose receives only the budget and the wants still left, so later shelves cannot
            // push the total past either.
            Shopper.Choice choice = Shopper.choose(kind, taste, stock, left, wants - items, random);
            items += choice.items();
            left -= choice.spent();
            // done means she decided to pay, which ends the visit even if shelves, wants and
            // budget remain.
            if (choice.done()) break;
        }
        // Spent is recovered as budget minus what is left.
        return new Visit(items, budget - left, budget);
    }
}
