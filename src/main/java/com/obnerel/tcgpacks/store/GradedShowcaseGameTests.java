/*
 * Game tests for graded slabs sold as store products. The first test builds slabs at three grades
 * and turns them into products. It checks that each grade is its own kind, that the price rises
 * with the grade and equals the slab's card value, and that a Collector gets the bonus factors
 * from Customer.worth. The second builds a store and puts one slab in a showcase priced by the
 * sign at -75 %. A collector customer then buys it, and the test polls each tick until she has
 * paid, the slab has left the showcase and the sign's account has grown by the bill total.
 */
package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.AnalyzerBlockEntity;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.GradedCardItem;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Graded cards in a showcase: each grade its own kind and its own price, the Collector bonus
 * on top of the holo bonus, and a customer buying a slab from the showcase.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class GradedShowcaseGameTests {
    private GradedShowcaseGameTests() {}

    /**
     * Builds a slab of card 4 of set base1 with all six grade fields set to grade; only grade 20
     * sets the seventh argument, which the first test expects to read as "10b". The fixed number,
     * grader id and date keep two slabs of the same grade equal.
     */
    private static ItemStack slab(int grade) {
        CardData card = CardSets.get("base1").card(4);
        Slab label = new Slab(CardRef.of(card), grade, grade, grade, grade, grade, grade == 20,
                12345678L, "pgs", LocalDate.of(2005, 1, 1).toEpochDay());
        return GradedCardItem.stack(label);
    }

    @GameTest(template = "gametest_platform")
    public static void slabsAreKindsWithTheirOwnPrice(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The tests expect grade 18 to read as "9", and the messages call grade 14 a 7.
        Product nine = Product.ofCard(slab(18));
        Product ten = Product.ofCard(slab(20));
        Product seven = Product.ofCard(slab(14));
        StoreGameTests.check(nine != null && ten != null && !nine.equals(ten),
                "every grade a kind of its own");
        StoreGameTests.check("10b".equals(ten.grade()) && "9".equals(nine.grade()),
                "grades as kinds: " + nine + " " + ten);
        // The ungraded unlimited printing of the same card; its price is only checked to be
        // positive and shown in the message.
        long raw = Product.card(nine.cardData(), Variant.UNLIMITED).market(level);
        StoreGameTests.check(raw > 0 && seven.market(level) < nine.market(level)
                        && nine.market(level) < ten.market(level) && seven.market(level) > 0,
                "prices by grade: " + seven.market(level) + " " + nine.market(level)
                        + " " + ten.market(level) + " raw " + raw);
        // The kind's market price is the slab's value.
        StoreGameTests.check(nine.market(level) == CardValue.of(level, slab(18)),
                "the kind's price is the slab's value");

        // Customer data with the Collector flag, read by Customer.worth to apply the bonuses.
        CompoundTag collector = new CompoundTag();
        collector.putBoolean("Collector", true);
        // Example: with a holo bonus of 0.2 and a grade bonus of 0.1, a budget of 1000 is worth
        // 1000*1.2*1.1 = 1320 for the 9, 1000*1.2*1.2 = 1440 for the 10b and 1200 for the 7.
        double holo = 1.0 + Config.COLLECTOR_HOLO_BONUS.get();
        double bonus = Config.COLLECTOR_GRADE_BONUS.get();
        // 9 and up: the collector bonus on top of the holo bonus; Black Label twice over.
        StoreGameTests.check(Math.abs(Customer.worth(collector, nine, 1000)
                        - 1000 * holo * (1 + bonus)) < 1e-6, "9 and up: bonus");
        StoreGameTests.check(Math.abs(Customer.worth(collector, ten, 1000)
                        - 1000 * holo * (1 + 2 * bonus)) < 1e-6, "Black Label: twice the bonus");
        StoreGameTests.check(Math.abs(Customer.worth(collector, seven, 1000)
                        - 1000 * holo) < 1e-6, "a 7: only the holo bonus");
        StoreGameTests.check(Customer.worth(new CompoundTag(), nine, 1000) == 1000,
                "others pay the market");

        // A scanned raw card: its kind carries the condition tier, its price the card's value.
        ItemStack scanned = CardItem.stack(nine.cardData());
        // Scanning gives the raw card a condition; its tier id must become the product's grade.
        Condition c = AnalyzerBlockEntity.scan(scanned, 7L);
        Product raw1 = Product.ofCard(scanned);
        StoreGameTests.check(raw1 != null && raw1.grade().equals(c.tier().id())
                && raw1.market(level) == CardValue.of(level, scanned),
                "scanned raw: kind and price by its class");
        helper.succeed();
    }

    /**
     * The long timeout leaves time for the customer to walk from outside to the register.
     */
    @GameTest(template = "gametest_platform", timeoutTicks = 2400)
    public static void customerBuysSlabFromShowcase(GameTestHelper helper) {
        StoreGameTests.buildStore(helper);
        ServerLevel level = helper.getLevel();
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        // The shelf position is replaced by a west-facing showcase so the store's layout finds it.
        helper.setBlock(StoreGameTests.SHELF, ModBlocks.SHOWCASE.get().defaultBlockState()
                .setValue(ShowcaseBlock.FACING, Direction.WEST));
        ShowcaseBlockEntity showcase =
                (ShowcaseBlockEntity) helper.getBlockEntity(StoreGameTests.SHELF);
        showcase.setOwner(owner.getUUID());
        ItemStack slab = slab(18);
        // An untouched copy taken before the insert, used to build the kind and to match the
        // billed item.
        ItemStack original = slab.copy();
        StoreGameTests.check(showcase.insert(slab) == 1, "a slab in the showcase");
        StoreGameTests.check(showcase.count() == 1 && showcase.products().size() == 1, "one kind");
        Product kind = Product.ofCard(original);
        long market = kind.market(level);
        // The same card ungraded; its price must differ from the slab's to show that the grade
        // sets the price.
        Product plain = Product.card(kind.cardData(), Variant.UNLIMITED);
        StoreGameTests.check(market > 0 && plain.market(level) > 0
                        && market != plain.market(level), "priced today, by its grade");

        // The sign's price: the slab's own market plus the owner's markup.
        ShopSignBlockEntity sign = (ShopSignBlockEntity) helper.getBlockEntity(StoreGameTests.SIGN);
        sign.setOwner(owner);
        // At -75 % the sign's price must equal StorePrices.cardPrice(market, -75), worked out the
        // same way for the ungraded card.
        sign.setMarkupPercent(-75);
        long price = StorePrices.cardPrice(market, -75);
        StoreGameTests.check(sign.price(kind) == price
                && sign.price(plain) == StorePrices.cardPrice(plain.market(level), -75)
                && price != sign.price(plain), "the slab at its own market price + X %: " + price);
        // Toggling opens the store; the scan status in the message shows why it failed to open.
        sign.toggle(owner);
        StoreGameTests.check(sign.trading(), "store opens: " + sign.scan().status());

        CitizenEntity customer = Customer.spawn(level, helper.absolutePos(StoreGameTests.OUTSIDE),
                helper.absolutePos(StoreGameTests.SIGN));
        StoreGameTests.check(customer != null, "customer role missing");
        // As a collector she values the slab with the grade bonus from the first test.
        Customer.setCollector(customer, true);

        // A fake player acts as the cashier who serves the register.
        ServerPlayer cashier = FakePlayerFactory.getMinecraft(level);
        long before = MoneyAPI.balance(level.getServer(), sign.account());
        // Single-element arrays let the lambda keep state across ticks.
        boolean[] served = {false};
        long[] paid = {price};
        // The market may move while she walks in, so every list price seen until she pays is accepted.
        Set<Long> prices = new HashSet<>();
        prices.add(price);
        // succeedWhen reruns the lambda each tick; any thrown assertion means try again, until the
        // timeout.
        helper.succeedWhen(() -> {
            RegisterBlockEntity register =
                    (RegisterBlockEntity) helper.getBlockEntity(StoreGameTests.REGISTER);
            // The billing and serving block runs on one tick only; later ticks only recheck that
            // she leaves and that the balance is right.
            if (!served[0]) {
                prices.add(StorePrices.cardPrice(kind.market(level), -75));
                // Until she queues and is ready to pay, throwing makes the test wait another tick.
                if (!"queue".equals(Customer.state(customer))
                        || !Customer.readyToPay(level, customer, register)) {
                    throw new GameTestAssertException("waiting for the customer at the register, state "
                            + Customer.state(customer) + " at " + customer.blockPosition());
                }
                Checkout.Bill bill = Checkout.bill(level, customer);
                StoreGameTests.check(bill.items().size() == 1
                        && ItemStack.matches(bill.items().get(0).stack(), original),
                        "the very slab in her hands: " + bill.items());
                StoreGameTests.check(prices.contains(bill.total()),
                        "market x (1 + X %) of her day, " + bill.total() + " not in " + prices);
                paid[0] = bill.total();
                // Once she queues with the slab in hand, the showcase must be empty, both in total
                // and for this kind.
                StoreGameTests.check(showcase.count() == 0 && showcase.count(kind) == 0,
                        "the slab left the showcase");
                register.serve(cashier);
                served[0] = true;
            }
            StoreGameTests.check("leave".equals(Customer.state(customer)) || customer.isRemoved(),
                    "she leaves after paying");
            // The account must have grown by exactly the billed total, which may differ from the
            // first list price.
            StoreGameTests.check(MoneyAPI.balance(level.getServer(), sign.account())
                    == before + paid[0], "the list price is in the account");
            // Runs only after every check passed, so the customer does not linger past the test.
            customer.discard();
        });
    }

}
