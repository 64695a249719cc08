/*
 * Checks the auction house through its terminal block, its screen, its command and direct calls,
 * on a booted server shared through the static Start. The helpers place the terminal once and open
 * it with a bare hand. They drive AuctionScreen with clicks and key presses at offsets from its
 * centred 330 by 248 panel, and they read what the screen draws through GuiGraphics. d5 follows
 * one lot from catalogue through a bid, the monthly close and collection. d6 checks the command's
 * lines, and biddingRules covers parsing, the minimum, top-ups and the distance from the terminal.
 * Money and day time are restored after each test.
 */
package com.obnerel.tcgpacks.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.antique.TcgAuctionLots;
import com.obnerel.tcgpacks.auction.client.AuctionScreen;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import host.Start;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Jobs D5 and D6: the auction house and its command. */
class AuctionJobsTest {

    /**
     * Shared by all tests, so the terminal placed by the first test stays for the next.
     */
    private static final Start S = Start.boot();
    private static final ServerLevel LEVEL = S.server.overworld();
    /**
     * The terminal stands here; the stone goes one block below it, as the surface for placing it.
     */
    private static final BlockPos TERMINAL = new BlockPos(330, 64, 10);

    private long balance;
    private long dayTime;

    @BeforeEach
    void ready() {
        balance = MoneyAPI.balance(S.player);
        // Recorded because d5 moves the calendar forward to close the month.
        dayTime = LEVEL.getDayTime();
        S.player.getInventory().clearContent();
        S.player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void cleanUp() {
        S.client.setScreen(null);
        S.player.getInventory().clearContent();
        setMoney(balance);
        LEVEL.setDayTime(dayTime);
        S.sync();
    }

    /**
     * Moves only the difference: above the target charges the excess, below pays the shortfall,
     * equal does nothing.
     */
    private static void setMoney(long cents) {
        long now = MoneyAPI.balance(S.player);
        if (now > cents) MoneyAPI.charge(S.player, now - cents);
        else if (now < cents) MoneyAPI.pay(S.player, cents - now);
    }

    /** Places the terminal from its item on stone (once) and uses it with a bare hand. */
    private static AuctionScreen useTerminal() {
        // Placement happens only while the block is missing, so later calls just walk up and use
        // it.
        if (!LEVEL.getBlockState(TERMINAL).is(ModBlocks.AUCTION_HOUSE.get())) {
            LEVEL.setBlockAndUpdate(TERMINAL.below(), Blocks.STONE.defaultBlockState());
            // Yaw 180 faces toward negative z, from z 12.5 toward the terminal at z 10.
            S.player.moveTo(330.5, 64, 12.5, 180f, 0f);
            S.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.AUCTION_HOUSE_ITEM.get()));
            S.useItemOn(TERMINAL.below(), Direction.UP);
            S.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        S.player.moveTo(330.5, 64, 12.5, 180f, 0f);
        // Using the south face with an empty hand opens the screen; assertInstanceOf fails the
        // test unless it is an AuctionScreen, and returns it typed.
        S.useItemOn(TERMINAL, Direction.SOUTH);
        return assertInstanceOf(AuctionScreen.class, S.client.screen);
    }

    private static int left(Screen s) {
        // The panel is 330 wide and centred: a 480 wide screen gives (480 - 330) / 2 = 75.
        return (s.width - 330) / 2;
    }

    private static int top(Screen s) {
        // The panel is 248 tall: a 270 high screen gives a top of 11.
        return (s.height - 248) / 2;
    }

    /** Clicks the lot's row, types the bid in dollars into the field and presses the bid button. */
    private static void bid(Screen s, int row, long dollars) {
        // Lot rows start 38 below the top and are 20 apart; the +5 lands inside the row, e.g. row
        // 1 at top + 63.
        s.mouseClicked(left(s) + 40, top(s) + 38 + row * 20 + 5, 0);
        // The bid field sits 50 above the panel's bottom edge, near its left side.
        s.mouseClicked(left(s) + 12, top(s) + 248 - 50, 0);
        // Sixteen backspaces empty the field of any earlier text up to that length before typing.
        for (int i = 0; i < 16; i++) s.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : Long.toString(dollars).toCharArray()) s.charTyped(c, 0);
        button(s, "tcgpacks.auction.bid").onPress();
        S.sync();
    }

    /**
     * Takes the first button whose label starts with the prefix; orElseThrow fails the test when
     * none does.
     */
    private static Button button(Screen s, String prefix) {
        return s.renderables.stream().filter(r -> r instanceof Button b
                && b.getMessage().getString().startsWith(prefix)).map(r -> (Button) r).findFirst().orElseThrow();
    }

    private static List<String> drawn(Screen s) {
        GuiGraphics g = new GuiGraphics();
        // Rendering with the mouse at 0, 0 fills the graphics' list of drawn strings, which the
        // assertions search.
        s.render(g, 0, 0, 1f);
        return g.drawnStrings();
    }

    /** D5: a month's lots from the sources; a bid holds escrow, the close charges the hammer, the lot is collected. */
    @Test
    void d5AuctionHouseBidSettleCollect() {
        // Cuts a fresh catalogue so the lots below are new and unbid.
        S.command("tcgauction next");
        AuctionHouse house = AuctionHouse.get(S.server);
        assertTrue(house.lots().size() >= 2, "lots " + house.lots().size());
        for (AuctionHouse.LotState l : house.lots()) assertEquals(TcgAuctionLots.ID, l.source);
        AuctionHouse.LotState lot = house.lots().get(0);
        AuctionHouse.LotState other = house.lots().get(1);

        AuctionScreen screen = useTerminal();
        // A balance large enough that the escrow below cannot fail for money.
        setMoney(100_000_000_00L);
        // The estimate is in cents and the bid is typed in dollars: an estimate of 50_00 gives
        // 5000 * 3 / 100 = 150 dollars.
        long max = lot.estimate() * 3 / 100;
        bid(screen, 0, max);
        assertTrue(drawn(screen).contains("tcgpacks.auction.lead.you"));
        assertEquals(S.player.getUUID(), lot.leader());
        // The bid held back is the max in cents with the premium that withPremium adds.
        long escrow = AuctionHouse.withPremium(max * 100);
        assertEquals(100_000_000_00L - escrow, MoneyAPI.balance(S.player));

        // A bid under the minimum is turned down and holds nothing.
        bid(screen, 1, 1);
        // The one-dollar bid on the second row is turned down, so the balance still shows only the
        // first escrow.
        assertEquals(100_000_000_00L - escrow, MoneyAPI.balance(S.player));
        assertEquals(null, other.leader());

        // The day after the last auction day the house closes: hammer plus premium charged, the rest refunded.
        S.client.setScreen(null);
        int number = house.number();
        // Day time counts days from CalendarAPI.START in DAY_TICKS. If until is 10 days after
        // START, this sets 11 * DAY_TICKS, the day after the last auction day.
        LEVEL.setDayTime((house.until().toEpochDay() + 1 - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        // Forty ticks give the house the time it needs to notice the new day, close the month and
        // open the next.
        S.tick(40);
        assertEquals(number + 1, house.number(), "the next month's catalogue opened");
        assertFalse(house.lots().isEmpty());
        AuctionHouse.Result won = house.results().get(0);
        assertEquals("Dev", won.winner());
        // The hammer is above zero and no higher than the max the player bid.
        assertTrue(won.hammer() > 0 && won.hammer() <= max * 100);
        // Only hammer plus premium stays charged; the rest of the escrow has come back.
        assertEquals(100_000_000_00L - AuctionHouse.withPremium(won.hammer()), MoneyAPI.balance(S.player));
        assertEquals(1, house.pickups(S.player.getUUID()).size());

        screen = useTerminal();
        button(screen, "tcgpacks.auction.collect").onPress();
        S.sync();
        // The collected lot lands in slot 0 because ready emptied the inventory.
        assertTrue(ItemStack.isSameItemSameComponents(lot.item(), S.player.getInventory().getItem(0)));
        assertTrue(house.pickups(S.player.getUUID()).isEmpty());
        assertTrue(drawn(screen).contains("tcgpacks.auction.collect[0]"));
    }

    /** D6: the command shows the running catalogue and cuts the next one, with a grail when asked. */
    @Test
    void d6AuctionCommand() {
        // The grail argument makes the first lot of the new catalogue a grail.
        List<String> next = S.command("tcgauction next grail");
        AuctionHouse house = AuctionHouse.get(S.server);
        assertEquals("tcgpacks.command.auction.show[" + house.number() + ", " + house.until() + ", "
                + house.lots().size() + "]", next.get(0));
        assertTrue(house.lots().get(0).grail());
        assertTrue(next.get(1).endsWith(" ★"), next.get(1));
        List<String> show = S.command("tcgauction show");
        assertEquals(next, show);
        // One header line plus one line per lot.
        assertEquals(house.lots().size() + 1, show.size());
        S.command("tcgauction next");
        // Splitting the header on "[" and "," leaves the catalogue number at index 1, e.g.
        // "…show[7, …" yields "7".
        assertEquals(house.number(), Integer.parseInt(S.command("tcgauction show").get(0).split("[\\[,]")[1]));
    }

    // ---- the rules ----

    /** Bids: parsed leniently, turned down under the minimum, topping up moves only the difference, only at the terminal. */
    @Test
    void biddingRules() {
        // Parsed amounts come back in cents of whole dollars with the fraction dropped. Both
        // separator styles read 1,400.55 as 140000, and "2,50" gives 200.
        assertEquals(140000, AuctionHouse.parseBid("1,400.55"));
        assertEquals(140000, AuctionHouse.parseBid("1.400,55"));
        assertEquals(200, AuctionHouse.parseBid("2,50"));
        // Text with no number parses to zero.
        assertEquals(0, AuctionHouse.parseBid("abc"));

        S.command("tcgauction next");
        AuctionHouse house = AuctionHouse.get(S.server);
        AuctionHouse.LotState lot = house.lots().get(0);
        java.time.LocalDate today = CalendarAPI.today(S.server);
        setMoney(100_000_000_00L);
        // One cent under the lot's minimum is refused.
        assertEquals(AuctionHouse.BidResult.TOO_LOW, house.bid(S.server, S.player, lot.id(), lot.minimumBid() - 1, today));
        // No lot has id 999, so the bid is invalid.
        assertEquals(AuctionHouse.BidResult.INVALID, house.bid(S.server, S.player, 999, 1_000_00, today));
        long max = lot.simMax() * 3;
        assertEquals(AuctionHouse.BidResult.LEADING, house.bid(S.server, S.player, lot.id(), max, today));
        // Raising one's own leading max keeps the lead; the balance then holds escrow for the new
        // max only.
        assertEquals(AuctionHouse.BidResult.LEADING, house.bid(S.server, S.player, lot.id(), max * 2, today));
        assertEquals(100_000_000_00L - AuctionHouse.withPremium(max * 2), MoneyAPI.balance(S.player));
        // A max below the one the player already holds is refused.
        assertEquals(AuctionHouse.BidResult.TOO_LOW, house.bid(S.server, S.player, lot.id(), max, today));

        // Bidding needs the terminal: far away the house answers "too far" and takes nothing.
        useTerminal();
        // Stands the player about 30 blocks from the terminal, after useTerminal had opened it.
        S.player.moveTo(330.5, 64, 40.5);
        // Sent straight to the server as the screen's bid action would be, so only the server's
        // distance check can stop it.
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(new AuctionNetwork.Act(
                AuctionNetwork.Action.BID.ordinal(), house.lots().get(1).id(), house.lots().get(1).estimate() * 3));
        S.sync();
        assertEquals(100_000_000_00L - AuctionHouse.withPremium(max * 2), MoneyAPI.balance(S.player));
        assertFalse(S.player.getUUID().equals(house.lots().get(1).leader()));
        // Closing the catalogue and collecting the lots won here keeps them from carrying into the
        // other tests.
        S.command("tcgauction next");
        house.collect(S.player);
    }
}
