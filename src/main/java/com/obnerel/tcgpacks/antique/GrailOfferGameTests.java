package com.obnerel.tcgpacks.antique;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.store.Customer;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The grail offer end to end: a rumour picks a real grail card (a slab) at no less than its
 * value, a seller comes to the named spot as a citizen, the sale pays and hands over the slab -
 * and if nobody buys, the offer runs out and a new one may start. Driven headless:
 * CitizenAPI.spawn, and a fake player for a player being near.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class GrailOfferGameTests {

    /**
     * Every test builds in this template; the BlockPos offsets below are relative to it and made
     * absolute with helper.absolutePos.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * One fixed calendar day for all tests, so card choice, value, price and end date repeat from
     * run to run.
     */
    private static final LocalDate DAY = LocalDate.of(2012, 3, 1);

    private GrailOfferGameTests() {
    }

    /**
     * Throwing GameTestAssertException fails the running game test with the given message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    @GameTest(template = TEMPLATE)
    public static void rumourStartsOneOffer(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GrailOffers data = GrailOffers.get(level.getServer());
        // GrailOffers is saved data shared by the whole server, so an offer left by another test
        // would make rumour and start return null here.
        data.clear(level);

        CitizenEntity speaker = CitizenAPI.spawn(level, helper.absolutePos(new BlockPos(1, 2, 1)),
                Customer.ROLE);
        check(speaker != null, "a customer");

        // Seeded random: the same angle, distance and grail card every run.
        GrailOffers.Offer o = data.rumour(level, speaker, DAY, RandomSource.create(3L));
        check(o != null, "an offer");

        // Horizontal distance only; the 2-block slack covers rounding the target to whole blocks
        // and measuring from the exact position rather than the speaker's block.
        double d = Math.sqrt(Math.pow(o.x() - speaker.getX(), 2) + Math.pow(o.z() - speaker.getZ(), 2));
        check(d >= Config.ANTIQUE_RUMOR_MIN_DISTANCE.get() - 2
                && d <= Config.ANTIQUE_RUMOR_MAX_DISTANCE.get() + 2, "far away: " + d);

        CardData card = o.card().resolve();
        check(card != null && card.grail(), "a grail card: " + card);
        check(CardValue.slab(o.slab()) != null && CardValue.ref(o.slab()).resolve() == card,
                "as a slab of that card");
        // MARKUP and rounding to hundreds, e.g. a value of 12,345 asks 13,600.
        check(o.price() >= CardValue.of(DAY, o.slab()), "price at least its value");
        // Holds only while Config.ANTIQUE_RUMOR_MONTHS is at least two, since until is DAY plus
        // that many months.
        check(o.until().isAfter(DAY.plusMonths(1)), "runs for months");

        // only one at a time
        check(data.rumour(level, speaker, DAY, RandomSource.create(4L)) == null, "only one offer at a time");

        // saved and loaded intact
        CompoundTag tag = data.save(new CompoundTag(), level.registryAccess());
        // A round trip through the tag must keep position, price and the slab with all its
        // components.
        GrailOffers back = GrailOffers.load(tag, level.registryAccess());
        check(back.offer() != null && back.offer().x() == o.x()
                && back.offer().price() == o.price()
                && ItemStack.matches(back.offer().slab(), o.slab()), "saved and loaded");

        data.clear(level);
        // The spawned customer would otherwise stay in the shared level for later tests.
        speaker.discard();
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void sellerAppearsAndSells(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GrailOffers data = GrailOffers.get(level.getServer());
        data.clear(level);

        BlockPos at = helper.absolutePos(new BlockPos(2, 1, 2));
        // start skips the rumour's distance and message, so the offer lands exactly on this block
        // column.
        GrailOffers.Offer o = data.start(level, DAY, at.getX(), at.getZ(), RandomSource.create(9L));
        check(o != null && o.seller() == null, "an offer without a seller yet");

        // Passed to tend as the player known to be near.
        ServerPlayer buyer = FakePlayerFactory.get(level, new GameProfile(
                UUID.randomUUID(), "grail_buyer"));

        // Nobody to see him: he does not simply appear out of nowhere.
        data.tend(level, DAY);
        // Holds only while no real player is within ARRIVE (96) blocks of the spot, since tend
        // looks for one itself.
        check(o.seller() == null, "no real player near - nobody comes");

        // A player comes near: the seller stands at the offer.
        data.tend(level, DAY, buyer);
        CitizenEntity seller = o.seller() == null ? null : CitizenAPI.get(level, o.seller());
        check(seller != null && seller.isInvulnerable(), "the seller came, unhurt");
        BlockPos spot = data.spot();
        check(Math.abs(spot.getX() - at.getX()) == 0 && Math.abs(spot.getZ() - at.getZ()) == 0, "on his spot");

        // He wanders off - tending puts him back on his spot.
        seller.teleportTo(seller.getX() + 3.0, seller.getY(), seller.getZ());
        data.tend(level, DAY, buyer);
        check(seller.distanceToSqr(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5) < 0.3, "put back on his spot");

        // Broke: reject, the offer stays.
        check(data.buy(level, buyer) == GrailOffers.Result.NO_MONEY && data.offer() == o, "no money, still offered");

        // Paid: the slab arrives, the seller leaves, offer over.
        MoneyAPI.pay(buyer, o.price() + 500L);
        long before = MoneyAPI.balance(buyer);
        ItemStack slab = o.slab().copy();
        check(data.buy(level, buyer) == GrailOffers.Result.BOUGHT, "bought");
        check(MoneyAPI.balance(buyer) == before - o.price(), "exactly the price");
        boolean has = false;
        for (ItemStack s : buyer.getInventory().items) {
            has |= ItemStack.matches(s, slab);
        }
        check(has, "exactly the slab");
        check(data.offer() == null && !seller.isAlive(), "offer over, seller gone");
        check(data.buy(level, buyer) == GrailOffers.Result.INVALID, "nothing left to buy");

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void offerRunsOut(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GrailOffers data = GrailOffers.get(level.getServer());
        data.clear(level);

        BlockPos at = helper.absolutePos(new BlockPos(1, 1, 1));
        GrailOffers.Offer o = data.start(level, DAY, at.getX(), at.getZ(), RandomSource.create(11L));
        ServerPlayer p = FakePlayerFactory.get(level, new GameProfile(
                UUID.randomUUID(), "grail_watcher"));

        // The seller is there plainly on the first day of the offer.
        data.tend(level, DAY, p);
        CitizenEntity seller = CitizenAPI.get(level, o.seller());
        check(seller != null, "came");

        // The offer runs out: the seller clears out with it, a new offer may start.
        data.tend(level, o.until().plusDays(1), p);
        check(data.offer() == null && !seller.isAlive(), "gone after the last day");
        // start checks only that no offer runs, not the date of the old one.
        check(data.start(level, DAY, at.getX(), at.getZ(), RandomSource.create(12L)) != null,
                "a new offer may start");
        data.clear(level);
        helper.succeed();
    }
    @GameTest(template = TEMPLATE)
    public static void noSecondSellerAndNoStraySeller(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        GrailOffers data = GrailOffers.get(level.getServer());
        data.clear(level);

        BlockPos at = helper.absolutePos(new BlockPos(2, 1, 2));
        GrailOffers.Offer o = data.start(level, DAY, at.getX(), at.getZ(), RandomSource.create(21L));
        ServerPlayer p = FakePlayerFactory.get(level, new GameProfile(
                UUID.randomUUID(), "grail_twice"));

        // he comes once...
        data.tend(level, DAY, p);
        CitizenEntity first = CitizenAPI.get(level, o.seller());
        check(first != null, "came");
        check(!GrailOffers.stray(level.getServer(), first), "the offer's seller is no stray");

        // ...and if the offer loses track of him, tending must find the one already
        // standing there instead of bringing a second seller.
        o.seller = UUID.randomUUID();    // the offer no longer knows him
        data.tend(level, DAY, p);
        // The same 8-block box adopt searches.
        AABB box = new AABB(data.spot()).inflate(8.0);
        check(CitizenAPI.find(level, box, GrailOffers.ROLE).size() == 1,
                "still one seller");
        check(first.getUUID().equals(o.seller()), "the one standing there is the seller again");

        // A seller of no offer is a stray.
        CitizenEntity other = CitizenAPI.spawn(level, data.spot(), GrailOffers.ROLE);
        check(other != null && GrailOffers.stray(level.getServer(), other), "a seller of no offer is a stray");
        other.discard();

        // With no offer at all, even the former seller is a stray.
        data.clear(level);
        // stray compares only the UUID, so it holds even if clear already discarded him.
        check(GrailOffers.stray(level.getServer(), first), "without an offer he is a stray");
        first.discard();
        helper.succeed();
    }

    /**
     * Which sealed product may be an auction lot: a set never in stores may be one, a store
     * set only once it is out of trade.
     */
    @GameTest(template = TEMPLATE)
    public static void sealedLotsOfSellersOnlySets(GameTestHelper helper) {
        CardSet f1 = CardSets.get("f1_1991pt");
        CardSet base = CardSets.get("base1");

        // F1 1991: never in stores - a lot already in 1992.
        LocalDate in1992 = LocalDate.of(1992, 3, 1);
        check(!f1.inShops()
                && TcgAuctionLots.auctionable(f1,
                        f1.print(Variant.UNLIMITED), in1992),
                "F1 1991 was never in a store: its display may be a lot in 1992");

        // First Tide: still in stores in 1999, out of trade by 2010.
        CardSet.Print basePrint = base.print(Variant.UNLIMITED);
        check(!TcgAuctionLots.auctionable(base, basePrint,
                LocalDate.of(1999, 6, 1)), "First Tide in stores 1999: no lot");
        check(TcgAuctionLots.auctionable(base, basePrint,
                LocalDate.of(2010, 6, 1)), "out of trade 2010: a lot");

        helper.succeed();
    }

}
