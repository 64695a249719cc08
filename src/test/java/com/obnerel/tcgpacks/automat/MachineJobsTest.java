/*
 * Checks the pack opener and the booster buyer by placing their blocks, using their menus and
 * screens, and calling their block entities directly for the full-output and save-and-load rules.
 * Start and the player come from Start.boot() for each test instance. placeAndOpen places a
 * machine on stone and opens it; clickSlot turns a menu slot into a screen click, with shift held
 * through the client's key state when asked. Money and day time are recorded before each test and
 * restored after, and each test breaks or clears the blocks it placed.
 */
package com.obnerel.tcgpacks.automat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.automat.client.BoosterBuyerScreen;
import com.obnerel.tcgpacks.automat.client.PackOpenerScreen;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Restock;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import host.Start;

import java.time.LocalDate;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** C9 and C10: the pack opener and the booster buyer, worked through their blocks, menus and screens. */
class MachineJobsTest {
    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;
    private long balance;
    private long dayTime;

    @BeforeEach
    void ready() {
        balance = MoneyAPI.balance(player);
        // Recorded because c10 moves the calendar to a fixed day.
        dayTime = player.serverLevel().getDayTime();
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void cleanUp() {
        player.closeContainer();
        player.getInventory().clearContent();
        // Shift is released here too, so a test that fails mid-click doesn't leave it held for the
        // next.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        setMoney(balance);
        player.serverLevel().setDayTime(dayTime);
        start.sync();
    }

    /**
     * Charges any excess over the target, otherwise pays the shortfall.
     */
    private void setMoney(long cents) {
        long now = MoneyAPI.balance(player);
        if (now > cents) MoneyAPI.charge(player, now - cents);
        else MoneyAPI.pay(player, cents - now);
    }

    /** Places a machine on stone at x, 63, 0 and opens it with a bare hand. */
    private <T extends MachineBlockEntity> T placeAndOpen(int x, ItemStack machine) {
        // The machine goes on the block above this floor, at y 64.
        BlockPos floor = new BlockPos(x, 63, 0);
        // The space above is cleared first so the placed block goes there.
        player.serverLevel().setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
        player.serverLevel().setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        player.moveTo(x + 0.5, 64, 2.5, 180f, 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, machine);
        start.useItemOn(floor, Direction.UP);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, using the machine's top opens its screen on the client.
        start.useItemOn(floor.above(), Direction.UP);
        @SuppressWarnings("unchecked")
        T be = (T) player.serverLevel().getBlockEntity(floor.above());
        // A placed machine is bound to the placing player's money account.
        assertEquals(MoneyAPI.accountOf(player), be.account());
        return be;
    }

    private AbstractContainerScreen<?> screen() {
        return (AbstractContainerScreen<?>) start.client.screen;
    }

    /** Clicks (press and release) on a menu slot of the open screen, with shift held if asked. */
    private void clickSlot(int index, boolean shift) {
        AbstractContainerScreen<?> screen = screen();
        Slot slot = screen.getMenu().slots.get(index);
        int left = (screen.width - 176) / 2;
        // Both screens are 176 wide; the opener's panel is 217 tall and the buyer's 249. The +8
        // aims at the middle of a 16-pixel slot.
        int top = (screen.height - (screen instanceof PackOpenerScreen ? 217 : 249)) / 2;
        // Shift goes through the client's key state, which the screen reads when a click is made.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
        screen.mouseClicked(left + slot.x + 8, top + slot.y + 8, 0);
        screen.mouseReleased(left + slot.x + 8, top + slot.y + 8, 0);
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        start.sync();
    }

    private List<Button> buttons() {
        return start.client.screen.renderables.stream().filter(r -> r instanceof Button).map(r -> (Button) r).toList();
    }

    /**
     * Sums item counts over slots from inclusive to to exclusive.
     */
    private static int count(MachineBlockEntity machine, int from, int to) {
        int n = 0;
        for (int i = from; i < to; i++) n += machine.getItem(i).getCount();
        return n;
    }

    @Test
    void c9ThePackOpenerOpensBoostersAtItsPace() {
        ItemStack boosters = BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 77L);
        boosters.setCount(3);
        // Inventory slots 9 and 10 show as menu slots 36 and 37 in the clicks below.
        player.getInventory().setItem(9, boosters);
        player.getInventory().setItem(10, new ItemStack(Items.STONE));
        PackOpenerBlockEntity opener = placeAndOpen(260, new ItemStack(ModBlocks.PACK_OPENER_ITEM.get()));
        assertTrue(start.client.screen instanceof PackOpenerScreen, String.valueOf(start.client.screen));
        PackOpenerMenu seen = (PackOpenerMenu) screen().getMenu();

        // Shift-click the boosters in; stone carried onto an input slot is refused.
        clickSlot(36, true);
        assertEquals(3, opener.getItem(0).getCount());
        // Picks up the stone, tries to drop it on input slot 1, where it is refused, then puts it
        // back.
        clickSlot(37, false);
        clickSlot(1, false);
        assertTrue(opener.getItem(1).isEmpty(), "no stone in the input");
        clickSlot(37, false);
        assertTrue(player.getInventory().getItem(10).is(Items.STONE));

        // A pack takes the pace's seconds times 20 ticks, so one tick short opens nothing and the
        // next opens exactly one.
        int ticks = PackOpenerBlockEntity.SECONDS[PackOpenerBlockEntity.DEFAULT_PACE] * 20;
        start.tick(ticks - 1);
        assertEquals(0, opener.opened());
        start.tick(1);
        assertEquals(1, opener.opened());
        assertEquals(2, opener.getItem(0).getCount());
        // The output runs from slot INPUTS up to SIZE, so this counts every card opened.
        int cards = count(opener, PackOpenerBlockEntity.INPUTS, PackOpenerBlockEntity.SIZE);
        // The number of cards one booster yields, computed from a single booster of the remaining
        // stack.
        assertEquals(BoosterPackItem.pulls(opener.getItem(0).copyWithCount(1), RandomSource.create()).size(), cards);
        // The screen's menu is synced, so it counts the opening too.
        assertEquals(1, seen.opened(), "the screen's menu counts it too");

        // The buttons: the next pace, then off (nothing opens), then on again.
        List<Button> buttons = buttons();
        // Button 1 steps to the next pace and button 0 switches the opener off; one tick then lets
        // the menu catch up.
        buttons.get(1).onPress();
        buttons.get(0).onPress();
        start.tick(1);
        assertFalse(seen.enabled());
        assertEquals(PackOpenerBlockEntity.SECONDS[PackOpenerBlockEntity.DEFAULT_PACE + 1], seen.seconds());
        // A full period at the new pace passes while off, so the count stays at one.
        start.tick(seen.seconds() * 20);
        assertEquals(1, opener.opened());
        assertEquals(PackOpenerBlockEntity.Status.OFF, seen.status());
        // Switched back on, one more period opens the second pack.
        buttons.get(0).onPress();
        start.tick(seen.seconds() * 20);
        assertEquals(2, opener.opened());

        // Shift-click takes the cards out of the output.
        clickSlot(PackOpenerBlockEntity.INPUTS, true);
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(ModItems.CARD.get())));
        player.closeContainer();
        start.breakBlock(opener.getBlockPos());
    }

    @Test
    void c10TheBoosterBuyerBuysDownToTheReserve() {
        LocalDate day = LocalDate.of(2003, 6, 1);
        // Sets the calendar to that day, counted from CalendarAPI.START in DAY_TICKS, so the list
        // of buyable boosters is fixed.
        player.serverLevel().setDayTime((day.toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        // No money while it is set up, so nothing is bought by accident.
        setMoney(0);
        BoosterBuyerBlockEntity buyer = placeAndOpen(270, new ItemStack(ModBlocks.BOOSTER_BUYER_ITEM.get()));
        assertTrue(start.client.screen instanceof BoosterBuyerScreen);
        BoosterBuyerMenu seen = (BoosterBuyerMenu) screen().getMenu();
        List<Button> b = buttons();
        int rounds = buyer.ticksPerRound();

        // Switched on with nothing chosen, it buys nothing and says so.
        b.get(0).onPress();
        start.tick(rounds);
        assertEquals(BoosterBuyerBlockEntity.Status.NOTHING_CHOSEN, seen.status());

        b.get(2).onPress();                       // the first booster on sale
        // The amount starts at one, and each press adds one.
        b.get(4).onPress();
        b.get(4).onPress();                       // three a round
        b.get(7).onPress();                       // reserve + $10
        // One tick lets the menu sync the new settings.
        start.tick(1);
        Product product = buyer.product();
        assertEquals(BoosterBuyerBlockEntity.buyable(day).get(0), product);
        assertEquals(product.setId(), seen.setId());
        assertEquals(3, seen.amount());
        assertEquals(1000, seen.reserve());
        // Each booster costs the wholesale price.
        long price = Restock.wholesale(player.serverLevel(), product, false);
        assertEquals(price, seen.price());

        // The distributor's sold count for the first key is saved and zeroed so its stock starts
        // full; the finally block puts it back.
        String key = DistributorStock.perPiece(product).keySet().iterator().next();
        long sold = DistributorStock.sold(start.server, key);
        DistributorStock.setSold(start.server, key, 0);
        int stock = DistributorStock.pieces(player.serverLevel(), DistributorStock.perPiece(product));
        try {
            // Worked example with price 400: the start is 1000 + 1600 + 200 = 2800. The first
            // round buys three and leaves 1600. The second buys only one, leaving 1200 = 1000 +
            // price / 2. The third can't stay above the reserve.
            setMoney(1000 + 4 * price + price / 2);
            start.tick(rounds);
            assertEquals(3, buyer.bought());
            start.tick(rounds);
            assertEquals(4, buyer.bought(), "only one more fits above the reserve");
            start.tick(rounds);
            assertEquals(BoosterBuyerBlockEntity.Status.NO_MONEY, seen.status());
            assertEquals(1000 + price / 2, MoneyAPI.balance(player));
            assertEquals(MoneyAPI.balance(player), seen.balance());
            assertEquals(4, count(buyer, 0, BoosterBuyerBlockEntity.SIZE));
            assertSame(product.set(), BoosterPackItem.setOf(buyer.getItem(0)));
            // Each booster bought comes out of the distributor's stock.
            assertEquals(stock - 4, DistributorStock.pieces(player.serverLevel(), DistributorStock.perPiece(product)),
                    "bought from the distributor's stock");

            // The pool is take-only: shift-click hands a booster out.
            clickSlot(0, true);
            assertEquals(3, count(buyer, 0, BoosterBuyerBlockEntity.SIZE));
            assertTrue(player.getInventory().items.stream().anyMatch(s -> BoosterPackItem.setOf(s) == product.set()));
        } finally {
            // Restores the sold count even when an assertion above fails.
            DistributorStock.setSold(start.server, key, sold);
            player.closeContainer();
            start.breakBlock(buyer.getBlockPos());
        }
    }

    // ---- the rules under them

    @Test
    void anOpenerWithFullOutputsKeepsTheBooster() {
        BlockPos at = new BlockPos(263, 64, 0);
        player.serverLevel().setBlockAndUpdate(at, ModBlocks.PACK_OPENER.get().defaultBlockState());
        PackOpenerBlockEntity opener = (PackOpenerBlockEntity) player.serverLevel().getBlockEntity(at);
        // Fills every output slot but the last with full stone stacks, leaving one empty output
        // slot.
        for (int i = PackOpenerBlockEntity.INPUTS; i < PackOpenerBlockEntity.SIZE - 1; i++) {
            opener.setItem(i, new ItemStack(Items.STONE, 64));
        }
        opener.setItem(4, BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 5L));
        // One pack's worth of ticks; the full outputs stop it, and the booster stays whole.
        start.tick(opener.ticksPerPack());
        assertEquals(PackOpenerBlockEntity.Status.FULL, opener.status());
        assertEquals(1, opener.getItem(4).getCount(), "half a pack is never opened");
        assertEquals(0, opener.opened());
        player.serverLevel().setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    @Test
    void aMachineKeepsItsSettings() {
        BoosterBuyerBlockEntity buyer = placeAndOpen(273, new ItemStack(ModBlocks.BOOSTER_BUYER_ITEM.get()));
        player.closeContainer();
        BlockPos at = buyer.getBlockPos();
        buyer.choose(new Product("base1", Variant.FIRST_EDITION));
        // Forty is more than the buyer takes, so the value is held at MAX_AMOUNT.
        buyer.setAmount(40);
        buyer.setReserve(12_300L);
        buyer.setEnabled(true);
        // Saves the settings and loads them into a fresh entity at the same place and state.
        var tag = buyer.saveWithoutMetadata(player.serverLevel().registryAccess());
        BoosterBuyerBlockEntity copy = new BoosterBuyerBlockEntity(at, buyer.getBlockState());
        copy.loadWithComponents(tag, player.serverLevel().registryAccess());
        assertEquals(buyer.product(), copy.product());
        assertEquals(BoosterBuyerBlockEntity.MAX_AMOUNT, copy.amount(), "at most a pool a round");
        assertEquals(12_300L, copy.reserve());
        // The loaded copy reports WAITING.
        assertEquals(BoosterBuyerBlockEntity.Status.WAITING, copy.status());
        assertEquals(buyer.account(), copy.account());
        start.breakBlock(at);
    }
}
