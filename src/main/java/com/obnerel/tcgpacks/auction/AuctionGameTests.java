/*
 * Runs game tests on the auction house. A catalogue opened from the registered lot sources must
 * respect the value floor, the lot count and a month-long run. Bids hold the bid plus premium and
 * give it back once outbid. Closing settles against simulated bidders and leaves the won item for
 * a single pickup. A save and load keeps the house state. Pure checks cover bidder reach, the bid
 * increment, bid parsing and terminal distance. Tests share the static AuctionAPI registry, so
 * oneLot removes the TCG source only for the duration of one open call and then puts it back.
 */
package com.obnerel.tcgpacks.auction;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.antique.TcgAuctionLots;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.registry.ModBlocks;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The auction house: a catalogue is rolled from the sources, bidding holds and releases real
 * money, the hammer falls correctly, and the house saves and loads.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class AuctionGameTests {
    private static final String TEMPLATE = "gametest_platform";
    /** The day every test runs on. */
    private static final LocalDate DAY = LocalDate.of(2010, 6, 1);
    /** A fixed catalogue: one expensive lot, the TCG source muted. */
    private static final ResourceLocation TEST = ResourceLocation.fromNamespaceAndPath("tcgpacks", "test_lots");

    private AuctionGameTests() {}

    /**
     * Throwing GameTestAssertException fails the running test with the given message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * A random UUID gives each fake player its own balance, so tests compare against a snapshot
     * taken after this payment.
     */
    private static ServerPlayer player(GameTestHelper helper, String name, long dollars) {
        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), name));
        MoneyAPI.pay(p, MoneyAPI.dollars(dollars));
        return p;
    }

    /** Open the house on a catalogue with exactly one made lot, worth ten thousand dollars. */
    private static AuctionHouse oneLot(MinecraftServer server) {
        // Keeps the TCG registration (null if absent) so it can be put back with the same id,
        // weight and source.
        AuctionAPI.Source tcg = AuctionAPI.source(TcgAuctionLots.ID);
        AuctionAPI.unregister(TcgAuctionLots.ID);
        // This source ignores the requested count and always offers one diamond with an estimate
        // of 1,000,000 cents, ten thousand dollars.
        AuctionAPI.register(TEST, 1, (day, random, count) ->
                List.of(new AuctionAPI.Lot(new ItemStack(Items.DIAMOND), 1_000_000)));
        try {
            AuctionHouse h = new AuctionHouse();
            Config.AUCTION_LOTS_MIN.get();
            // Seed 5 makes the catalogue repeatable; false matches the regular catalogues in
            // catalogueFromTheSources, where the grail lot only shows up when true is passed.
            h.open(server, DAY, RandomSource.create(5), false);
            while (h.lots().size() > 1) h.lots().remove(h.lots().size() - 1);
            return h;
        } finally {
            AuctionAPI.unregister(TEST);
            // The entry was removed from the LinkedHashMap, so it is put back at the end of the
            // iteration order.
            if (tcg != null) AuctionAPI.register(tcg.id(), tcg.weight(), tcg.source());
        }
    }

    // ======================================================================================================
    //  Catalogues are rolled from the sources
    // ======================================================================================================

    @GameTest(template = TEMPLATE, timeoutTicks = 400)
    public static void catalogueFromTheSources(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();

        // The TCG source must already be registered before any test opens a house.
        check(AuctionAPI.source(TcgAuctionLots.ID) != null, "TCG Packs registered as lot source");

        // This is the floor in cents, rounded the same way as TcgAuctionLots.min().
        long min = Math.round(Config.AUCTION_MIN_LOT_VALUE.get() * 100);
        // Twelve seeds cover several different random catalogues with the same checks.
        for (long seed = 1; seed <= 12; seed++) {
            AuctionHouse h = new AuctionHouse();
            h.open(server, DAY, RandomSource.create(seed), false);

            int grails = 0;
            for (AuctionHouse.LotState l : h.lots()) {
                check(!l.item().isEmpty() && l.estimate() >= min,
                        "lot " + l.id() + " worth at least the floor");
                // The opening bid may not exceed the estimate, and the simulated underbidder may
                // not exceed the simulated maximum.
                check(l.opening <= l.estimate() && l.simUnder <= l.simMax, "opening and bidders");
                grails += l.grail() ? 1 : 0;
            }
            // Grail lots are left out because the hard-coded minimum of three and the configured
            // maximum only bound the regular lots.
            int regular = h.lots().size() - grails;
            check(regular >= 3 && regular <= Config.AUCTION_LOTS_MAX.get(), "lots: " + regular);
            // The run ends on the last day of the opening month: 2010-06-01 becomes 2010-07-01,
            // then 2010-06-30.
            check(h.until().equals(DAY.withDayOfMonth(1).plusMonths(1).minusDays(1)), "a month: " + h.until());
        }

        AuctionHouse g = new AuctionHouse();
        // Passing true with seed 99 is expected to put a grail lot first.
        g.open(server, DAY, RandomSource.create(99), true);
        AuctionHouse.LotState first = g.lots().get(0);
        // ref is null for items that are not cards, so a non-card first lot fails the check with
        // card null.
        CardData card = CardValue.ref(first.item()) == null ? null : CardValue.ref(first.item()).resolve();
        check(first.grail() && card != null && card.grail(), "the grail lot is a grail card: " + card);
        // 1,000,000 cents is ten thousand dollars.
        check(first.estimate() > 1_000_000, "a grail is worth a fortune even in 2010: " + first.estimate());

        helper.succeed();
    }

    // ======================================================================================================
    //  Bids hold the money; outbidding releases it
    // ======================================================================================================

    @GameTest(template = TEMPLATE)
    public static void biddingHoldsAndRefunds(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AuctionHouse h = oneLot(server);
        check(h.lots().size() == 1, "one lot");
        AuctionHouse.LotState l = h.lots().get(0);
        // Fixed bidder bounds replace the rolled ones so the settle and close results below are
        // exact.
        l.simMax = 1_200_000;
        l.simUnder = 800_000;
        l.price = 0;

        ServerPlayer a = player(helper, "bidder_a", 20_000);
        ServerPlayer b = player(helper, "bidder_b", 20_000);
        // Start balances are snapshotted after funding, so each later check is a plain difference.
        long startA = MoneyAPI.balance(a);
        long startB = MoneyAPI.balance(b);

        // under the least bid is refused
        check(h.bid(server, a, l.id(), l.minimumBid() - 100, DAY) == AuctionHouse.BidResult.TOO_LOW,
                "under the least bid");
        // a bids and is escrowed
        check(h.bid(server, a, l.id(), 900_000, DAY) == AuctionHouse.BidResult.LEADING, "a leads");
        // The amount held is withPremium(bid), not the bare bid.
        check(MoneyAPI.balance(a) == startA - AuctionHouse.withPremium(900_000), "escrow: bid plus premium");

        // b outbids: a is repaid at once, b is escrowed
        check(h.bid(server, b, l.id(), 950_000, DAY) == AuctionHouse.BidResult.LEADING, "b leads");
        check(MoneyAPI.balance(a) == startA, "a refunded at once");
        check(MoneyAPI.balance(b) == startB - AuctionHouse.withPremium(950_000), "b's escrow");
        // The leader pays one increment above the runner-up's maximum, not its own 950,000 cents.
        check(l.price() == 900_000 + AuctionHouse.increment(900_000), "price one step above a: " + l.price());

        // settling lets the simulated bidders outbid b
        h.settle(server, l, 1.0, false);
        // With reach 1.0 the simulated maximum of 1,200,000 beats b's 950,000, so nobody leads and
        // b gets the full hold back.
        check(l.leader() == null && MoneyAPI.balance(b) == startB, "b outbid and refunded");
        // The price is again one step above the beaten maximum: 950,000 plus increment(950,000).
        check(l.price() == 950_000 + AuctionHouse.increment(950_000), "price above b: " + l.price());

        // a bid that cannot reach the new price loses — and holds nothing
        check(h.bid(server, b, l.id(), 1_000_000, DAY.plusDays(29)) == AuctionHouse.BidResult.OUTBID,
                "10 000 $ is not enough");
        // An OUTBID result must hold nothing, so b's balance is unchanged.
        check(MoneyAPI.balance(b) == startB, "nothing held for a losing bid");

        // a outbids again and wins at the hammer, one step above the simulated bidders
        check(h.bid(server, a, l.id(), 1_500_000, DAY.plusDays(29)) == AuctionHouse.BidResult.LEADING,
                "a leads again");
        // a's 1,500,000 beats the simulated 1,200,000, so the hammer is 1,200,000 plus one
        // increment and a's hold is settled at that price.
        h.close(server);
        long hammer = 1_200_000 + AuctionHouse.increment(1_200_000);
        check(MoneyAPI.balance(a) == startA - AuctionHouse.withPremium(hammer),
                "a pays hammer " + hammer + " plus premium: " + (startA - MoneyAPI.balance(a)));
        check(h.results().size() == 1 && h.results().get(0).hammer() == hammer, "result kept");
        // The won item waits in a's pickups only; b, who lost, has none.
        check(h.pickups(a.getUUID()).size() == 1 && h.pickups(b.getUUID()).isEmpty(), "the lot waits for a");

        // collecting hands over exactly the item
        check(h.collect(a) == 1 && a.getInventory().countItem(Items.DIAMOND) == 1, "collected exactly the lot");
        // A second collect returns 0, which shows the pickup list was emptied.
        check(h.collect(a) == 0 && h.pickups(a.getUUID()).isEmpty(), "only once");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void noMoneyNoBidAndPassedLots(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AuctionHouse h = oneLot(server);
        AuctionHouse.LotState l = h.lots().get(0);

        // One hundred dollars is far below the minimum bid on a lot estimated at ten thousand
        // dollars.
        ServerPlayer poor = player(helper, "poor_bidder", 100);
        long before = MoneyAPI.balance(poor);
        // NO_MONEY must leave both the balance and the leader untouched.
        check(h.bid(server, poor, l.id(), l.minimumBid(), DAY) == AuctionHouse.BidResult.NO_MONEY, "no money");
        check(MoneyAPI.balance(poor) == before && l.leader() == null, "nothing moved");

        // a lot no simulated bidder will open comes back unsold
        l.simMax = l.opening - 100;
        // simMax sits 100 cents under the opening bid, so no simulated bidder opens and, with no
        // player leader, the lot passes.
        l.simUnder = l.simMax / 2;
        l.price = 0;
        h.close(server);
        // A passed lot still records a result, with hammer 0.
        check(h.results().size() == 1 && h.results().get(0).hammer() == 0, "passed, unsold");
        check(h.bid(server, poor, l.id(), 1, DAY) == AuctionHouse.BidResult.INVALID, "closed lots take no bids");
        helper.succeed();
    }

    // ======================================================================================================
    //  The whole house survives a world save
    // ======================================================================================================

    @GameTest(template = TEMPLATE)
    public static void houseSavesAndLoads(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();
        AuctionHouse h = oneLot(server);
        AuctionHouse.LotState l = h.lots().get(0);
        ServerPlayer a = player(helper, "saver", 50_000);
        h.bid(server, a, l.id(), l.minimumBid(), DAY);
        // A stack is added straight into the pickups map so the save also has to write stored
        // pickups.
        h.pickups.computeIfAbsent(a.getUUID(), k -> new ArrayList<>()).add(new ItemStack(Items.EMERALD, 3));

        // Saving and loading need registry access to write and read item stacks.
        CompoundTag tag = h.save(new CompoundTag(), helper.getLevel().registryAccess());
        AuctionHouse back = AuctionHouse.load(tag, helper.getLevel().registryAccess());

        AuctionHouse.LotState l2 = back.lots().get(0);
        check(back.number() == h.number() && back.until().equals(h.until()), "catalogue");
        // The leader, the held amount and the price must all round-trip, not only the lot itself.
        check(l2.leader() != null && l2.leader().equals(a.getUUID())
                        && l2.escrow == l.escrow && l2.price() == l.price(), "leader, escrow, price");
        check(ItemStack.matches(l2.item(), l.item()) && l2.simMax() == l.simMax(), "item and bidders");
        check(back.pickups(a.getUUID()).size() == 1 && back.pickups(a.getUUID()).get(0).getCount() == 3, "pickups");
        helper.succeed();
    }

    // ======================================================================================================
    //  The bidders themselves
    // ======================================================================================================

    @GameTest(template = TEMPLATE)
    public static void biddersComeLate(GameTestHelper helper) {
        // reach grows from 0.7 to 1 over the auction
        check(Math.abs(AuctionHouse.reach(0) - 0.70) < 1e-9
                && Math.abs(AuctionHouse.reach(1) - 1.0) < 1e-9, "reach 0.7 .. 1");
        // reach rises across the run: at half the run it is lower than at nine tenths.
        check(AuctionHouse.reach(0.5) < AuctionHouse.reach(0.9), "growing");

        // the increment grows with the bid and stays within a tenth of it (or 500 cents)
        long last = 0;
        // Prices run from 100 cents to five million dollars, each ten times the last.
        for (long p : new long[] {100, 50_000, 500_000, 5_000_000, 50_000_000, 500_000_000}) {
            long inc = AuctionHouse.increment(p);
            // Each increment is at least the previous one and at most a tenth of the price, or 500
            // cents for small prices; at 100 cents that means no more than 500.
            check(inc >= last && inc <= Math.max(500, p / 10), "increment at " + p + ": " + inc);
            last = inc;
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void bidsReadAsWholeDollars(GameTestHelper helper) {
        // what people type is dollars, in either notation — decimals are ignored outright
        String[][] cases = {
                {"2500", "250000"}, {"2500.50", "250000"}, {"2500,00", "250000"},          // plain
                {"2.500", "250000"}, {"2,500", "250000"},                                  // one group separator
                {"2,500.75", "250000"}, {"2.500,75", "250000"},                            // both separators
                {"1.234.567", "123456700"}, {"12,5", "1200"}, {"$ 300", "30000"},
                {"", "0"}, {"abc", "0"}, {"2500.500", "250000"},
        };
        // Expected values are cents for whole dollars, with decimals dropped: "1.234.567" gives
        // 123,456,700, and "12,5" gives 1,200.
        for (String[] c : cases) {
            long got = AuctionHouse.parseBid(c[0]);
            check(got == Long.parseLong(c[1]), "'" + c[0] + "' -> " + got + ", expected " + c[1]);
        }
        helper.succeed();
    }

    // ======================================================================================================
    //  The terminal is where the desk is
    // ======================================================================================================

    @GameTest(template = TEMPLATE)
    public static void bidOnlyAtTheTerminal(GameTestHelper helper) {
        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "auction_far"));
        BlockPos at = helper.absolutePos(new BlockPos(2, 2, 2));
        // A player who never opened a terminal has no recorded desk.
        check(!AuctionNetwork.atTerminal(p), "never opened one: no");

        helper.setBlock(new BlockPos(2, 2, 2), ModBlocks.AUCTION_HOUSE.get());
        p.moveTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5);
        // Opening records the desk position for this player; they stand 1.5 blocks along x from
        // it.
        AuctionNetwork.opened(p, at);
        check(AuctionNetwork.atTerminal(p), "at the terminal: yes");

        p.moveTo(at.getX() + 50.5, at.getY(), at.getZ() + 0.5);
        // At 50 blocks away the recorded desk no longer counts as in reach.
        check(!AuctionNetwork.atTerminal(p), "50 blocks away: no");

        p.moveTo(at.getX() + 1.5, at.getY(), at.getZ() + 0.5);
        helper.setBlock(new BlockPos(2, 2, 2), Blocks.AIR);
        // Back within reach but with the block removed, the check fails, so it also looks at the
        // block itself.
        check(!AuctionNetwork.atTerminal(p), "terminal gone: no");
        helper.succeed();
    }
}
