/*
 * Game tests that place one machine at a fixed spot in a small platform structure, call its
 * methods directly and check its slots, counters, status and money. The opener tests check four
 * things: a booster turns into exactly its cards, the booster stays when the outputs are full,
 * hoppers may only use certain sides, and the switch and pace control when packs open. The buyer
 * tests give a fresh owner's machine account an exact balance and pick a set the distributors
 * currently price. They then check buying at wholesale, keeping the reserve, the starting state,
 * settings surviving a save and load, and the hopper sides. Any failed check throws, and the
 * framework fails the test.
 */
package com.obnerel.tcgpacks.automat;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Restock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

// Game tests for the two machines.
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class MachineGameTests {
    /**
     * Structure every test runs in; because the class is marked PrefixGameTestTemplate(false), the
     * name is used as written, without the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Position relative to the test structure where each test puts its machine; the helpers always
     * read the block entity back from here.
     */
    private static final BlockPos AT = new BlockPos(1, 2, 1);

    private MachineGameTests() {}

    /**
     * Throwing GameTestAssertException is how the framework learns a test failed, and the message
     * becomes the failure text.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * The cast works only if the placed opener block creates a PackOpenerBlockEntity at that spot.
     */
    private static PackOpenerBlockEntity opener(GameTestHelper helper) {
        helper.setBlock(AT, ModBlocks.PACK_OPENER.get());
        return (PackOpenerBlockEntity) helper.getBlockEntity(AT);
    }

    /**
     * Sets the balance to exactly cents, whatever the account held before: it first withdraws the
     * whole balance, then deposits cents. Example: 500 left over and cents 1000 gives withdraw
     * 500, deposit 1000, balance 1000. With cents 0 the account ends empty.
     */
    private static BoosterBuyerBlockEntity buyer(GameTestHelper helper, ServerPlayer owner, long cents) {
        helper.setBlock(AT, ModBlocks.BOOSTER_BUYER.get());
        BoosterBuyerBlockEntity buyer = (BoosterBuyerBlockEntity) helper.getBlockEntity(AT);
        buyer.setOwner(owner);
        ServerLevel level = helper.getLevel();
        long balance = MoneyAPI.balance(level.getServer(), buyer.account());
        if (balance > 0) MoneyAPI.withdraw(level.getServer(), buyer.account(), balance);
        if (cents > 0) MoneyAPI.deposit(level.getServer(), buyer.account(), cents);
        return buyer;
    }

    /**
     * Each call makes a new random UUID, so every test gets its own fake player.
     */
    private static ServerPlayer owner(GameTestHelper helper) {
        return FakePlayerFactory.get(helper.getLevel(),
                new GameProfile(UUID.randomUUID(), "machine_owner"));
    }

    // A set the distributors are trading with right now.
    private static CardSet inTrade(ServerLevel level) {
        // Returns the first set whose critters() is true and whose unlimited booster has a
        // wholesale price above zero, or null if there is none; every caller checks for null
        // before going on.
        for (CardSet set : CardSets.all())
            if (set.critters() && Restock.wholesale(level, new Product(set.id(), Variant.UNLIMITED), false) > 0)
                return set;
        return null;
    }

    /**
     * Sums the counts of all stacks, so one card split over two output stacks still counts fully;
     * empty stacks add 0.
     */
    private static int count(List<ItemStack> stacks) {
        int n = 0;
        for (ItemStack s : stacks) n += s.getCount();
        return n;
    }

    // Whatever is in the booster comes out.
    @GameTest(template = TEMPLATE)
    public static void openerGivesTheBoostersCards(GameTestHelper helper) {
        // The opener rolls with the level's random and the expected list uses a separate random
        // seeded with 1. The test therefore passes only if the cards depend on the booster itself
        // (made with seed 4242), not on the random that is passed in.
        var set = CardSets.get("base1");
        check(set != null, "base1 missing");
        var opener = opener(helper);

        var booster = BoosterPackItem.stack(set, Variant.UNLIMITED, 4_242L);
        List<ItemStack> expected = new ArrayList<>();
        // Passing a copy keeps the stack that later goes into slot 0 unchanged, whatever pulls
        // does with it.
        for (var p : BoosterPackItem.pulls(booster.copy(), RandomSource.create(1)))
            expected.add(CardItem.stack(p.card(), p.variantIn(Variant.UNLIMITED)));

        opener.setItem(0, booster);
        check(opener.openOne(0), "did not open");
        check(opener.getItem(0).isEmpty(), "booster still there");

        List<ItemStack> out = new ArrayList<>();
        // The output slots run from INPUTS up to SIZE - 1; the input slots are not included.
        for (int i = PackOpenerBlockEntity.INPUTS; i < PackOpenerBlockEntity.SIZE; i++) out.add(opener.getItem(i));
        check(count(out) == expected.size(),
                "cards out: " + count(out) + ", in the pack: " + expected.size());
        // Compares counts for each distinct card, so neither the order of the cards nor how they
        // are spread over stacks matters. A card that appears twice in the pack is checked twice,
        // with the same result.
        for (ItemStack card : expected) {
            int want = 0, got = 0;
            for (ItemStack e : expected) if (ItemStack.isSameItemSameComponents(e, card)) want++;
            for (ItemStack o : out) if (ItemStack.isSameItemSameComponents(o, card)) got += o.getCount();
            check(want == got, "card " + card.getHoverName().getString()
                    + ": " + got + " instead of " + want);
        }
        // A single openOne call must raise the lifetime counter by exactly one.
        check(opener.opened() == 1, "opened " + opener.opened());
        helper.succeed();
    }

    // Full outputs: the booster stays.
    @GameTest(template = TEMPLATE)
    public static void openerWaitsWhenFull(GameTestHelper helper) {
        // Every output slot holds a full stack of 64 stone, so no card has room and the dry run in
        // openOne has to fail.
        var opener = opener(helper);
        for (int i = PackOpenerBlockEntity.INPUTS; i < PackOpenerBlockEntity.SIZE; i++)
            opener.setItem(i, new ItemStack(Items.STONE, 64));
        var booster = BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 7L);
        opener.setItem(0, booster);
        check(!opener.openOne(0), "opened into full outputs");
        // setOf still returning a set shows slot 0 still holds the booster, not an empty stack.
        check(BoosterPackItem.setOf(opener.getItem(0)) != null, "the booster is gone");
        helper.succeed();
    }

    // The sides: boosters in from above and the sides, cards out only below.
    @GameTest(template = TEMPLATE)
    public static void openerHopperSides(GameTestHelper helper) {
        var opener = opener(helper);
        var booster = BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 7L);
        // Only boosters may go in, and they may come from above or from a side.
        check(opener.canPlaceItemThroughFace(0, booster, Direction.UP), "booster from above refused");
        check(opener.canPlaceItemThroughFace(0, booster, Direction.NORTH), "booster from the side refused");
        check(!opener.canPlaceItemThroughFace(0, new ItemStack(Items.STONE), Direction.UP),
                "stone accepted");

        // From below, only the 27 output slots are offered, starting at the first slot after the
        // inputs.
        int[] down = opener.getSlotsForFace(Direction.DOWN);
        check(down.length == PackOpenerBlockEntity.OUTPUTS && down[0] == PackOpenerBlockEntity.INPUTS, "down = outputs");
        check(opener.canTakeItemThroughFace(PackOpenerBlockEntity.INPUTS, ItemStack.EMPTY, Direction.DOWN),
                "no cards below");
        // The bottom face is for output only; an input slot can never be emptied from below.
        check(!opener.canTakeItemThroughFace(0, booster, Direction.DOWN), "a booster can be pulled out");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void openerTicks(GameTestHelper helper) {
        // Two boosters are loaded so that, after the first opens, another is still waiting.
        var opener = opener(helper);
        opener.setItem(0, BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 11L));
        opener.setItem(1, BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 12L));
        // At the default pace a round is 40 ticks. Ticks 1 to 39 only count up; tick 40 reaches
        // ticksPerPack and opens exactly one pack.
        for (int t = 0; t < opener.ticksPerPack(); t++) opener.serverTick();
        check(opener.opened() == 1, "after one round: " + opener.opened());

        // Switching off must hold back the second booster for three full rounds and show OFF.
        opener.toggle();
        for (int t = 0; t < 3 * opener.ticksPerPack(); t++) opener.serverTick();
        check(opener.opened() == 1 && opener.status() == PackOpenerBlockEntity.Status.OFF,
                "switched off, it opened");
        helper.succeed();
    }

    // Buys at the wholesale price and fills the slots.
    @GameTest(template = TEMPLATE)
    public static void buyerBuysAtWholesale(GameTestHelper helper) {
        // Worked case: with a price of 250 the account gets 25000. Buying 3 must leave 24250 (97 ×
        // price), and spent must be 750.
        var level = helper.getLevel();
        var set = inTrade(level);
        check(set != null, "no set in trade today");
        var p = new Product(set.id(), Variant.UNLIMITED);
        long price = Restock.wholesale(level, p, false);

        var buyer = buyer(helper, owner(helper), 100 * price);
        buyer.choose(p);
        buyer.setAmount(3);
        int stockBefore = DistributorStock.pieces(level, DistributorStock.perPiece(p));

        check(buyer.buyRound() == BoosterBuyerBlockEntity.Status.BOUGHT, "did not buy");
        int boosters = 0;
        for (int i = 0; i < BoosterBuyerBlockEntity.SIZE; i++) {
            var s = buyer.getItem(i);
            if (s.isEmpty()) continue;
            check(set.equals(BoosterPackItem.setOf(s)), "wrong goods: " + s);
            boosters += s.getCount();
        }
        check(boosters == 3, "boosters: " + boosters);
        check(MoneyAPI.balance(level.getServer(), buyer.account()) == 97 * price, "paid wrong");
        check(buyer.spent() == 3 * price && buyer.bought() == 3, "counters");
        // Bought from the trade: the distributor has fewer.
        int stockAfter = DistributorStock.pieces(level, DistributorStock.perPiece(p));
        // A stock of Integer.MAX_VALUE before the purchase skips the comparison; otherwise the
        // distributor must have exactly 3 fewer.
        check(stockBefore == Integer.MAX_VALUE || stockAfter == stockBefore - 3,
                "stock " + stockBefore + " -> " + stockAfter);
        helper.succeed();
    }

    // The reserve stays: below it, the machine buys nothing.
    @GameTest(template = TEMPLATE)
    public static void buyerKeepsTheReserve(GameTestHelper helper) {
        var level = helper.getLevel();
        var set = inTrade(level);
        check(set != null, "no set in trade today");
        var p = new Product(set.id(), Variant.UNLIMITED);
        long price = Restock.wholesale(level, p, false);
        // Money the machine must not spend; the account gets this plus room for exactly five
        // boosters.
        long reserve = 50_000L;

        var buyer = buyer(helper, owner(helper), reserve + 5 * price);
        buyer.choose(p);
        buyer.setReserve(reserve);
        buyer.setAmount(2);
        check(buyer.buyRound() == BoosterBuyerBlockEntity.Status.BOUGHT && buyer.bought() == 2, "first round");
        // After the first round only three prices are left above the reserve. bought() reaching 5
        // therefore treats the counter as a running total: 2 + 3.
        buyer.setAmount(5);
        check(buyer.buyRound() == BoosterBuyerBlockEntity.Status.BOUGHT && buyer.bought() == 5,
                "second round: " + buyer.bought());
        // Nothing above the reserve is left.
        check(buyer.buyRound() == BoosterBuyerBlockEntity.Status.NO_MONEY, "bought into the reserve");
        // The failed round must leave the balance at exactly the reserve, with nothing spent below
        // it.
        check(MoneyAPI.balance(level.getServer(), buyer.account()) == reserve, "reserve touched");
        helper.succeed();
    }

    // Starts off, waits, saves everything.
    @GameTest(template = TEMPLATE)
    public static void buyerStartsOffAndKeepsSettings(GameTestHelper helper) {
        var level = helper.getLevel();
        // A large balance, so money cannot be the reason nothing is bought.
        var buyer = buyer(helper, owner(helper), 1_000_000L);
        check(buyer.status() == BoosterBuyerBlockEntity.Status.OFF, "not off at first");
        for (int t = 0; t < 2 * buyer.ticksPerRound(); t++) buyer.serverTick();
        check(buyer.bought() == 0, "bought while off");
        // Calling buyRound directly skips the on/off switch, so this checks the product check on
        // its own.
        check(buyer.buyRound() == BoosterBuyerBlockEntity.Status.NOTHING_CHOSEN, "nothing chosen but bought");

        var set = inTrade(level);
        check(set != null, "no set in trade today");
        buyer.choose(new Product(set.id(), Variant.UNLIMITED));
        buyer.setAmount(4);
        buyer.setReserve(12_300L);
        buyer.setEnabled(true);

        // Saves and loads into a fresh entity at the same position and state, so only what the tag
        // carries can come back.
        CompoundTag tag = buyer.saveWithoutMetadata(level.registryAccess());
        var copy = new BoosterBuyerBlockEntity(buyer.getBlockPos(), buyer.getBlockState());
        copy.loadWithComponents(tag, level.registryAccess());
        check(copy.product() != null && copy.product().equals(buyer.product()), "product lost");
        check(copy.amount() == 4 && copy.reserve() == 12_300L, "amount/reserve lost");
        // Switched on with a product chosen, the copy must come back as WAITING rather than OFF.
        check(copy.status() == BoosterBuyerBlockEntity.Status.WAITING, "on lost");
        check(buyer.account().equals(copy.account()), "account lost");

        // One round on the switched-on original must buy the full amount of 4. The 1,000,000
        // balance is far above the 12,300 reserve.
        for (int t = 0; t < buyer.ticksPerRound(); t++) buyer.serverTick();
        check(buyer.bought() == 4, "switched on, one round bought " + buyer.bought());
        helper.succeed();
    }

    // The buyer takes nothing in through any side and gives only downward.
    @GameTest(template = TEMPLATE)
    public static void buyerHopperSides(GameTestHelper helper) {
        // An empty account is enough here, because only the side rules are tested.
        var buyer = buyer(helper, owner(helper), 0L);
        var booster = BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 7L);
        // Loops over all six faces, so the up face and each side are checked as well as down.
        for (Direction d : Direction.values()) {
            check(!buyer.canPlaceItemThroughFace(0, booster, d), "accepts from " + d);
            boolean down = d == Direction.DOWN;
            check(buyer.canTakeItemThroughFace(0, booster, d) == down,
                    (down ? "refuses to give to " : "gives to ") + d);
            check((buyer.getSlotsForFace(d).length > 0) == down, "slots through " + d);
        }
        helper.succeed();
    }
}
