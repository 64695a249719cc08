/*
 * Plays the grading features as a survival player through the test host. The features are scanning
 * a card at the analyzer for a fee, sending cards to the grading station and collecting slabs once
 * enough calendar days pass, reading a slab's tooltip and screen, standing slabs on a floor or
 * wall, and hanging them on a slab wall. Each test places blocks on stone at its own x coordinate,
 * holds items in the main hand and clicks via start.useItemOn, then checks inventory, money, block
 * state and the client's overlay or chat text. The balance and the world's day time are saved
 * before each test and put back after it, so tests may set money and dates freely. Pure checks of
 * overall grades, grading offers and slab prices close the file.
 */
package com.obnerel.tcgpacks.grading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.client.CardScreen;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import host.Start;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** C1 to C5: the analyzer, the grading station, slabs, the slab stand and the slab wall, as the player uses them. */
class GradingJobsTest {
    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;
    private final ServerLevel level = player.serverLevel();
    /**
     * Balance and day time as they were before the test, restored in cleanUp.
     */
    private long balance;
    private long dayTime;

    @BeforeEach
    void ready() {
        balance = MoneyAPI.balance(player);
        dayTime = level.getDayTime();
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void cleanUp() {
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        // Restores the saved balance and day time; setDay(null) also syncs the client.
        setMoney(balance);
        setDay(null);
    }

    private void setMoney(long cents) {
        // Moves the balance to exactly cents by charging or paying the difference; when it already
        // matches, it pays zero.
        long now = MoneyAPI.balance(player);
        if (now > cents) MoneyAPI.charge(player, now - cents);
        else MoneyAPI.pay(player, cents - now);
    }

    /** The calendar on the server, carried to the client by the sync; null restores. */
    private void setDay(LocalDate day) {
        // Day time counts DAY_TICKS per calendar day from CalendarAPI.START, so START plus three
        // days gives 3 * DAY_TICKS ticks.
        level.setDayTime(day == null ? dayTime
                : (day.toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        start.sync();
    }

    /** Places the item on stone at x, 63, 0, the player standing south of it. */
    private BlockPos placeOnFloor(int x, ItemStack item) {
        BlockPos floor = new BlockPos(x, 63, 0);
        level.setBlockAndUpdate(floor.above(), Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // moveTo with three coordinates leaves the player's rotation as it was, which the c4 test
        // relies on after setting a yaw.
        player.moveTo(x + 0.5, 64, 2.5);
        return place(item, floor, Direction.UP);
    }

    private BlockPos place(ItemStack item, BlockPos on, Direction face) {
        hold(item);
        // Placement must consume the action; the returned position is the block next to on across
        // face, where the item now stands.
        assertTrue(start.useItemOn(on, face).consumesAction(), "placed " + item);
        return on.relative(face);
    }

    private void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    private static CardData card(int number) {
        return CardSets.get("base1").card(number);
    }

    private static ItemStack slab(int number, int grade) {
        // Every grade argument gets the same value, and the certificate is 12_000_000 plus the
        // card number, so card 4 gets 12000004, as the c3 tooltip check expects.
        return GradedCardItem.stack(new Slab(new CardRef("base1", number, "unlimited"),
                grade, grade, grade, grade, grade, false, 12_000_000L + number, Grader.ID, 12_000L));
    }

    private List<ItemStack> slabsCarried() {
        // Graded-card stacks from the main inventory list in slot order, so get(0) is the first
        // slab handed back.
        return player.getInventory().items.stream().filter(s -> s.is(ModItems.GRADED_CARD.get())).toList();
    }

    private List<String> chat() {
        // Chat lines as the client received them, in order; tests take the size first and read
        // only the lines added after it.
        return start.client.gui.getChat().messages().stream().map(Component::getString).toList();
    }

    private String overlay() {
        return start.client.gui.overlayMessage().getString();
    }

    @Test
    void c1ScanACardAtTheAnalyzer() {
        // Fee and scan length come from AnalyzerBlock, so the test follows whatever values it
        // defines.
        BlockPos at = placeOnFloor(200, new ItemStack(ModBlocks.CARD_ANALYZER_ITEM.get()));
        ItemStack cards = CardItem.stack(card(4));
        cards.setCount(3);
        hold(cards);
        // Fifty is below the fee, as the no_money overlay confirms, and the held stack must stay
        // at three.
        setMoney(50);
        start.useItemOn(at, Direction.UP);
        assertTrue(overlay().startsWith("tcgpacks.analyzer.no_money"), overlay());
        assertEquals(3, cards.getCount(), "without money the card stays in the hand");

        setMoney(10_000);
        start.useItemOn(at, Direction.UP);
        assertEquals(2, cards.getCount(), "one card went in");
        // Exactly one fee is charged for the one card taken.
        assertEquals(10_000 - AnalyzerBlock.fee(), MoneyAPI.balance(player));
        assertTrue(level.getBlockState(at).getValue(AnalyzerBlock.WORKING));
        // Ticking the full scan time clears WORKING, so the card can be collected.
        start.tick(AnalyzerBlock.ticks());
        assertFalse(level.getBlockState(at).getValue(AnalyzerBlock.WORKING), "done after the scan time");

        hold(ItemStack.EMPTY);
        int before = chat().size();
        // With an empty hand the click returns the scanned card as a single card carrying a
        // Condition component.
        start.useItemOn(at, Direction.UP);
        ItemStack back = player.getInventory().getItem(0);
        Condition c = back.get(ModComponents.CONDITION.get());
        assertTrue(back.is(ModItems.CARD.get()) && back.getCount() == 1 && c != null, back.toString());
        List<String> report = chat().subList(before, chat().size());
        // The report's first new chat line is the result heading and the second names the
        // condition's tier key.
        assertTrue(report.get(0).startsWith("tcgpacks.analyzer.result"), report.toString());
        assertTrue(report.get(1).contains(c.tier().translationKey()), report.toString());
    }

    @Test
    void c2SendCardsToTheGradingStation() {
        // A fixed date makes the offer's fee and turnaround days predictable for this test.
        LocalDate day = LocalDate.of(2005, 3, 1);
        setDay(day);
        BlockPos at = placeOnFloor(203, new ItemStack(ModBlocks.GRADING_STATION_ITEM.get()));
        ItemStack pair = CardItem.stack(card(4));
        pair.setCount(2);
        hold(pair);
        setMoney(0);
        // With no money nothing is sent and the pair keeps both cards.
        start.useItemOn(at, Direction.UP);
        assertTrue(overlay().startsWith("tcgpacks.grading.no_money"), overlay());
        assertEquals(2, pair.getCount(), "nothing sent without money");

        setMoney(10_000);
        // The economy offer for that date gives the fee per card and the days until return.
        Grader.Offer offer = Grader.offer(day, Grader.Tier.ECONOMY);
        start.useItemOn(at, Direction.UP);
        hold(CardItem.stack(card(2)));
        // Two sends, one card from the pair and one card 2, cost two fees.
        start.useItemOn(at, Direction.UP);
        assertEquals(1, pair.getCount());
        assertEquals(10_000 - 2 * offer.fee(), MoneyAPI.balance(player));

        hold(ItemStack.EMPTY);
        // One day short of offer.days() the station reports waiting and returns nothing.
        setDay(day.plusDays(offer.days() - 1));
        start.useItemOn(at, Direction.UP);
        assertTrue(overlay().startsWith("tcgpacks.grading.waiting"), overlay());
        assertTrue(slabsCarried().isEmpty(), "not back a day early");
        setDay(day.plusDays(offer.days()));
        // On the due day both slabs come back in the order the cards were sent: 4, then 2.
        start.useItemOn(at, Direction.UP);
        List<Slab> slabs = slabsCarried().stream().map(s -> s.get(ModComponents.SLAB.get())).toList();
        assertEquals(List.of(4, 2), slabs.stream().map(s -> s.card().number()).toList());
        for (Slab slab : slabs) {
            // Each slab's grade derives from its subgrades, its certificate has eight digits, and
            // its day is the sending day, not the return day.
            assertEquals(Grades.overall(slab.subs()), slab.grade());
            assertTrue(slab.cert() >= 10_000_000L && slab.cert() < 100_000_000L, "certificate " + slab.cert());
            assertEquals(day.toEpochDay(), slab.day());
        }
    }

    @Test
    void c3ASlabShowsItsPriceAndCard() {
        LocalDate day = LocalDate.of(2005, 3, 1);
        setDay(day);
        // Grade 19 must show as 9.5 in the name, so grades are kept as twice the displayed number.
        hold(slab(4, 19));
        // The tooltip is built from the client's copy of the held item, hence the sync.
        start.sync();
        List<String> tip = start.client.player.getMainHandItem().getTooltipLines(Item.TooltipContext.of(
                start.client.level), start.client.player, TooltipFlag.NORMAL).stream().map(Component::getString).toList();
        // Price of a plain, not black-label, 9.5 on that day, which must exceed the ungraded
        // market price.
        long price = GradePrices.slab(day, card(4), Variant.UNLIMITED, 19, false);
        assertTrue(price > Market.cardPrice(day, card(4), Variant.UNLIMITED), "a 9.5 is worth more than raw");
        assertTrue(tip.contains("tcgpacks.tooltip.value[" + MoneyAPI.format(price) + "]"), tip.toString());
        assertTrue(tip.get(0).contains("Charzodon") && tip.get(0).contains("9.5"), tip.get(0));
        // The certificate line starts with 12000004, set by slab(4, 19).
        assertTrue(tip.stream().anyMatch(l -> l.startsWith("tcgpacks.slab.cert[12000004")), tip.toString());

        // Used without a target, a slab opens the card screen for its card.
        start.useItem(InteractionHand.MAIN_HAND);
        assertTrue(start.client.screen instanceof CardScreen, "used in the air it shows its card");
        start.client.setScreen(null);
        // A slab whose set id matches no set passes and opens no screen.
        hold(GradedCardItem.stack(new Slab(new CardRef("nope", 1, "unlimited"), 18, 18, 18, 18, 18, false, 1L, "pgs", 0L)));
        assertEquals(InteractionResult.PASS, start.useItem(InteractionHand.MAIN_HAND), "a card no set knows");
        assertNull(start.client.screen);
    }

    @Test
    void c4StandASlabTurnItAndTakeItBack() {
        BlockPos stone = new BlockPos(206, 66, 0);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        hold(slab(2, 16));
        // The stone's DOWN face gives nothing to stand on, so the use passes and the slab stays in
        // hand.
        assertEquals(InteractionResult.PASS, start.useItemOn(stone, Direction.DOWN), "nothing to stand on below");
        assertEquals(1, player.getMainHandItem().getCount());
        // Against the south face, the stand hangs on the wall facing SOUTH.
        BlockPos hung = place(player.getMainHandItem(), stone, Direction.SOUTH);
        BlockState wall = level.getBlockState(hung);
        assertTrue(wall.getValue(SlabStandBlock.WALL) && wall.getValue(SlabStandBlock.FACING) == Direction.SOUTH);

        player.setYRot(90f); // looking west
        // Set down on the floor while the player looks west, the stand turns its front EAST toward
        // the player and records the placer as owner.
        BlockPos at = placeOnFloor(206, slab(4, 18));
        assertTrue(level.getBlockState(at).is(ModBlocks.SLAB_STAND.get()) && !level.getBlockState(at).getValue(SlabStandBlock.WALL));
        assertEquals(Direction.EAST, level.getBlockState(at).getValue(SlabStandBlock.FACING), "front to the player");
        assertEquals(player.getUUID(), ((SlabStandBlockEntity) level.getBlockEntity(at)).owner());

        hold(ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        // A sneak click with an empty hand advances TURN from 0 to 1 and shows the slab's title.
        start.useItemOn(at, Direction.UP);
        assertEquals(1, level.getBlockState(at).getValue(SlabStandBlock.TURN));
        assertTrue(overlay().startsWith("tcgpacks.slab_stand.title"), overlay());
        // The wall-hung stand keeps its exact state when sneak-clicked.
        start.useItemOn(hung, Direction.SOUTH);
        assertEquals(wall, level.getBlockState(hung), "on the wall it does not turn");

        player.setShiftKeyDown(false);
        // A plain click hands the slab back and removes the stand block.
        start.useItemOn(at, Direction.UP);
        assertTrue(level.getBlockState(at).isAir());
        assertEquals(18, slabsCarried().get(0).get(ModComponents.SLAB.get()).grade());
        // The wall stand is cleared by hand because the test never collects it.
        level.setBlockAndUpdate(hung, Blocks.AIR.defaultBlockState());
    }

    @Test
    void c4AnotherPlayersStandShowsItsCardOnTheViewersScreen() {
        BlockPos at = placeOnFloor(218, slab(4, 18));
        SlabStandBlockEntity stand = (SlabStandBlockEntity) level.getBlockEntity(at);
        // The stand is refilled with a slab owned by a fake player with a random UUID, so the test
        // player is only a viewer.
        stand.fill(slab(4, 18), FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "Ann")));
        hold(ItemStack.EMPTY);
        // The viewer's click is consumed to show the card on the client, while the server keeps
        // the slab in the stand.
        assertEquals(InteractionResult.CONSUME, start.useItemOn(at, Direction.UP));
        assertTrue(start.client.screen instanceof CardScreen, "the client shows the card");
        assertFalse(stand.slabStack().isEmpty(), "the server leaves the slab to its owner");
        start.client.setScreen(null);
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    @Test
    void c5HangSlabsOnTheWallWhereClicked() {
        BlockPos stone = new BlockPos(209, 64, 0);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // Two blocks south of the stone with yaw 180, the player faces north toward its south
        // face.
        player.moveTo(209.5, 64, 2.5, 180f, 0f);
        BlockPos at = place(new ItemStack(ModBlocks.SLAB_WALL_ITEM.get()), stone, Direction.SOUTH);
        SlabWallBlockEntity wall = (SlabWallBlockEntity) level.getBlockEntity(at);
        // Seen from the south x grows to the right; the top row is the upper half.
        Vec3 bottomRight = new Vec3(at.getX() + 0.85, at.getY() + 0.25, at.getZ() + 0.25);
        Vec3 topLeft = bottomRight.add(-0.7, 0.5, 0);
        Vec3 topMiddle = bottomRight.add(-0.35, 0.5, 0);

        hold(slab(4, 18));
        start.useItemOn(at, Direction.SOUTH, bottomRight);
        hold(slab(2, 17));
        start.useItemOn(at, Direction.SOUTH, topLeft);
        // Slot 5 holds card 4 and slot 0 holds card 2, and hanging the second slab empties the
        // hand.
        assertEquals(4, wall.slab(5).get(ModComponents.SLAB.get()).card().number());
        assertEquals(2, wall.slab(0).get(ModComponents.SLAB.get()).card().number());
        assertTrue(player.getMainHandItem().isEmpty());

        hold(CardItem.stack(card(20)));
        start.useItemOn(at, Direction.SOUTH, topMiddle);
        // An ungraded card is refused with a hint, and the wall keeps its two slabs.
        assertTrue(overlay().startsWith("tcgpacks.slab_wall.hint"), "a plain card does not hang: " + overlay());
        assertEquals(2, wall.count());

        hold(ItemStack.EMPTY);
        // Clicking a filled slot with an empty hand takes that slot's slab back and leaves the
        // others.
        start.useItemOn(at, Direction.SOUTH, bottomRight);
        assertTrue(wall.slab(5).isEmpty() && !wall.slab(0).isEmpty());
        assertEquals(4, slabsCarried().get(0).get(ModComponents.SLAB.get()).card().number());
    }

    @Test
    void theAnalyzerTakesOneCardAtATimeAndHoldsItForItsOwner() {
        BlockPos at = placeOnFloor(212, new ItemStack(ModBlocks.CARD_ANALYZER_ITEM.get()));
        setMoney(10_000);
        hold(CardItem.stack(card(2)));
        // The first card starts a scan; the second is refused with busy while it runs.
        start.useItemOn(at, Direction.UP);
        hold(CardItem.stack(card(20)));
        start.useItemOn(at, Direction.UP);
        assertTrue(overlay().startsWith("tcgpacks.analyzer.busy"), overlay());
        hold(ItemStack.EMPTY);
        start.tick(AnalyzerBlock.ticks() / 2);
        // Halfway through, an empty-hand click reports the wait instead of returning the card.
        start.useItemOn(at, Direction.UP);
        assertEquals("tcgpacks.analyzer.wait[10]", overlay());

        ServerPlayer stranger = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "x"));
        start.tick(AnalyzerBlock.ticks() / 2);
        AnalyzerBlockEntity analyzer = (AnalyzerBlockEntity) level.getBlockEntity(at);
        BlockState state = level.getBlockState(at);
        // A fake player's use goes straight to the block state, with a hit at the block's center.
        state.useWithoutItem(level, stranger, new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false));
        assertTrue(analyzer.done(), "a stranger does not get the card");
        // A destroy progress of 0 means the stranger cannot mine the analyzer at all.
        assertEquals(0f, state.getDestroyProgress(stranger, level, at), "nor break the analyzer");

        // The owner's click collects the finished card.
        start.useItemOn(at, Direction.UP);
        long paid = MoneyAPI.balance(player);
        int before = chat().size();
        // A further click gets only the report of the scanned card: the balance is unchanged and
        // the analyzer stays idle.
        start.useItemOn(at, Direction.UP);
        assertTrue(chat().get(before).startsWith("tcgpacks.analyzer.result"), "a scanned card only gets its report");
        assertEquals(paid, MoneyAPI.balance(player));
        assertFalse(analyzer.busy());
    }

    @Test
    void gradingTiersFollowTheDate() {
        // Fee and days of the economy offer on that date are checked against fixed values.
        Grader.Offer now = Grader.offer(LocalDate.of(2026, 9, 26), Grader.Tier.ECONOMY);
        assertTrue(now.fee() == 5999 && now.days() == 133, "95 business days");
        LocalDate stop = LocalDate.of(2021, 6, 1);
        // On the stop date economy has no offer, and cycling on from EXPRESS jumps over it to
        // REGULAR.
        assertNull(Grader.offer(stop, Grader.Tier.ECONOMY), "economy suspended");
        assertEquals(Grader.Tier.REGULAR, Grader.next(stop, Grader.Tier.EXPRESS), "switching skips it");

        setDay(stop);
        BlockPos at = placeOnFloor(215, new ItemStack(ModBlocks.GRADING_STATION_ITEM.get()));
        setMoney(100_000);
        ItemStack card = CardItem.stack(card(4));
        hold(card);
        // With economy closed, the station refuses the card.
        start.useItemOn(at, Direction.UP);
        assertTrue(overlay().startsWith("tcgpacks.grading.closed"), overlay());
        hold(ItemStack.EMPTY);
        player.setShiftKeyDown(true);
        // A sneak click with an empty hand switches the station's tier, so the next send goes at
        // REGULAR.
        start.useItemOn(at, Direction.UP);
        player.setShiftKeyDown(false);
        hold(card);
        start.useItemOn(at, Direction.UP);
        // The one-card stack is consumed, and the order records the REGULAR tier and its fee.
        assertEquals(0, card.getCount());
        assertEquals(Grader.Tier.REGULAR, ((GradingStationBlockEntity) level.getBlockEntity(at)).orders().get(0).tier());
        assertEquals(100_000 - Grader.offer(stop, Grader.Tier.REGULAR).fee(), MoneyAPI.balance(player));
        hold(slab(4, 18));
        // A slab is refused with already, so graded cards cannot be sent again.
        start.useItemOn(at, Direction.UP);
        assertEquals("tcgpacks.grading.already", overlay(), "a slab is not sent again");
        level.setBlockAndUpdate(at, Blocks.AIR.defaultBlockState());
    }

    @Test
    void subgradesMakeTheOverallGrade() {
        // Worked cases for the overall grade from four subgrades, with messages on the cases
        // around 9.5 and 10.
        assertEquals(17, Grades.overall(new int[] {19, 19, 18, 16}));
        assertEquals(14, Grades.overall(new int[] {20, 12, 20, 20}));
        assertEquals(18, Grades.overall(new int[] {20, 20, 20, 17}), "no 9.5 with a sub under 9");
        assertEquals(19, Grades.overall(new int[] {20, 20, 19, 19}), "two 10s are not a 10");
        assertEquals(20, Grades.overall(new int[] {20, 20, 20, 19}));
        // Black label needs every subgrade at 20.
        assertTrue(Grades.black(new int[] {20, 20, 20, 20}) && !Grades.black(new int[] {20, 20, 20, 19}));
    }

    @Test
    void slabPricesClimbWithTheGrade() {
        LocalDate day = LocalDate.of(2005, 3, 1);
        CardData card = card(4);
        long last = 0;
        // Across grades 2 to 20 the slab price never falls.
        for (int g = 2; g <= 20; g++) {
            long p = GradePrices.slab(day, card, Variant.UNLIMITED, g, false);
            assertTrue(p >= last, "grade " + g);
            last = p;
        }
        assertTrue(last > Market.cardPrice(day, card, Variant.UNLIMITED));
        // A black-label 10 is priced above the plain 10.
        assertTrue(GradePrices.slab(day, card, Variant.UNLIMITED, 20, true) > last, "the black label above");
        // CardValue's price for the label 9.5 matches GradePrices for grade 19.
        assertEquals(GradePrices.slab(day, card, Variant.UNLIMITED, 19, false),
                CardValue.price(day, card, Variant.UNLIMITED, "9.5"));
        // On a date before the card has a price, the slab price is -1.
        assertEquals(-1, GradePrices.slab(LocalDate.of(1999, 3, 1), card(4), Variant.UNLIMITED, 20, false));
    }
}
