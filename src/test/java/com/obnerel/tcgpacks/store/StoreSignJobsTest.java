/*
 * Builds a walled store room in the world the way a player would, placing blocks from the hand and
 * clicking them, then drives the sign, price manager, rating terminal and owner protection through
 * those paths. store() is the shared setup: buildRoom clears and walls the area, placeOnFloor puts
 * each block down from two blocks away, and the shelf is stocked with eight packs. Screens are
 * worked through box, type and press, and results are read from the chat, the action-bar overlay,
 * or the strings a screen draws. Each test starts on a fixed calendar day, and cleanUp restores
 * the time and clears the sign, stop, inventory and screen.
 */
package com.obnerel.tcgpacks.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.client.StoreManagerScreen;
import com.obnerel.tcgpacks.store.client.StoreRatingScreen;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import host.Start;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** E5-E8: a store room with its sign, manager, rating terminal and owner protection, run by hand. */
class StoreSignJobsTest {
    /** The room: walls x 440..450, z 20..30, floor y 63, roof y 68; the door in the north wall. */
    static final int X0 = 440, X1 = 450, Z0 = 20, Z1 = 30;
    /**
     * The door sits in the north wall at z 20. The bus stop at z 16 lies outside it, on the strip
     * of floor that buildRoom lays north of the room.
     */
    static final BlockPos DOOR = new BlockPos(444, 64, Z0);
    static final BlockPos SIGN = new BlockPos(445, 64, 27);
    static final BlockPos SHELF = new BlockPos(448, 64, 22);
    static final BlockPos REGISTER = new BlockPos(442, 64, 24);
    static final BlockPos MANAGER = new BlockPos(449, 64, 28);
    static final BlockPos STOP = new BlockPos(444, 64, 16);

    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;
    private final ServerLevel level = player.serverLevel();
    /**
     * Holds the level time from before the test, so cleanUp can put it back.
     */
    private long dayTime;

    @BeforeEach
    void ready() {
        dayTime = level.getDayTime();
        LocalDate day = LocalDate.of(2003, 6, 1);
        // The day is turned into ticks by counting days since CalendarAPI.START and multiplying by
        // the ticks per day.
        level.setDayTime((day.toEpochDay() - CalendarAPI.START.toEpochDay()) * CalendarAPI.DAY_TICKS);
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
        start.sync();
    }

    @AfterEach
    void cleanUp() {
        set(STOP, Blocks.AIR.defaultBlockState());
        set(SIGN, Blocks.AIR.defaultBlockState());
        player.closeContainer();
        start.client.setScreen(null);
        player.getInventory().clearContent();
        // The room itself stays behind; only the sign, the stop, the screen, the inventory and the
        // time are reset.
        level.setDayTime(dayTime);
        start.sync();
    }

    void set(BlockPos at, BlockState state) {
        // UPDATE_ALL notifies neighbours and clients. The wall-sign test relies on this: removing
        // a wall this way is what makes the sign on it drop.
        level.setBlock(at, state, Block.UPDATE_ALL);
    }

    /** Walls, floor and roof of stone bricks around air; the door goes in when asked. */
    void buildRoom(boolean door) {
        for (int x = X0; x <= X1; x++) {
            // The loop runs from five blocks north of the room, which gives z 15 to 19 a
            // stone-brick floor with air above, so the stop can be placed outside.
            for (int z = Z0 - 5; z <= Z1; z++) {
                for (int y = 63; y <= 68; y++) {
                    // A block is shell only inside the room's z range and on its outer walls,
                    // floor or roof. Everything else inside becomes air, which also wipes anything
                    // placed there by an earlier call.
                    boolean shell = z >= Z0 && (x == X0 || x == X1 || z == Z0 || z == Z1 || y == 63 || y == 68);
                    set(new BlockPos(x, y, z), shell || y == 63 ? Blocks.STONE_BRICKS.defaultBlockState()
                            : Blocks.AIR.defaultBlockState());
                }
            }
        }
        if (!door) return;
        // The door faces south with both halves set by hand, since setting blocks does not add the
        // upper half.
        BlockState lower = Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.FACING, Direction.SOUTH);
        set(DOOR, lower.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        set(DOOR.above(), lower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /** The player stands two blocks from the spot, looking at it, and places the stack on the floor there. */
    void placeOnFloor(BlockPos at, Direction looking, ItemStack stack) {
        // The player stands two blocks back from the spot, against the looking direction. For the
        // sign at z 27 looking north, that is z 29.
        BlockPos from = at.relative(looking.getOpposite(), 2);
        player.moveTo(from.getX() + 0.5, 64, from.getZ() + 0.5, looking.toYRot(), 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Clicking the top face of the block below puts the new block on the spot itself.
        assertTrue(start.useItemOn(at.below(), Direction.UP).consumesAction(), "placed at " + at);
    }

    /** A bare-hand click on a block from where the player stands. */
    void click(BlockPos at) {
        // Emptying the hand makes the click a bare-hand use of the block rather than placing an
        // item.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        start.useItemOn(at, Direction.UP);
    }

    String lastChat() {
        List<Component> chat = start.client.gui.getChat().messages();
        // Returns the text of the newest chat line, or "" when the chat is empty.
        return chat.isEmpty() ? "" : chat.get(chat.size() - 1).getString();
    }

    String overlay() {
        return start.client.gui.overlayMessage().getString();
    }

    /** A room with a sign, a stocked shelf, a register and a bus stop outside, all set up by the player. */
    ShopSignBlockEntity store() {
        // Rebuilding the room also turns the spot of any earlier sign into air, so the sign placed
        // next is new.
        buildRoom(true);
        placeOnFloor(SIGN, Direction.NORTH, new ItemStack(ModBlocks.SHOP_SIGN_ITEM.get()));
        placeOnFloor(SHELF, Direction.NORTH, new ItemStack(ModBlocks.SHELF_ITEM.get()));
        placeOnFloor(REGISTER, Direction.WEST, new ItemStack(ModBlocks.REGISTER_ITEM.get()));
        placeOnFloor(STOP, Direction.SOUTH, new ItemStack(ModBlocks.CUSTOMER_SPAWN_ITEM.get()));
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(SHELF);
        // 5 unlimited plus 3 first-edition packs gives the 8 packs in stock that the rating
        // terminal later reports.
        shelf.insert(StoreFixtureJobsTest.packs("base1", Variant.UNLIMITED, 41L, 5));
        shelf.insert(StoreFixtureJobsTest.packs("base1", Variant.FIRST_EDITION, 42L, 3));
        // The player ends up inside the room, facing south toward the sign two blocks away.
        player.moveTo(445.5, 64, 25.5, 0f, 0f);
        return (ShopSignBlockEntity) level.getBlockEntity(SIGN);
    }

    @Test
    void e5TheSignOpensTheStoreAfterItsScanAndClosesWhenTheRoomBreaks() {
        buildRoom(false);
        placeOnFloor(SIGN, Direction.NORTH, new ItemStack(ModBlocks.SHOP_SIGN_ITEM.get()));
        ShopSignBlockEntity sign = (ShopSignBlockEntity) level.getBlockEntity(SIGN);
        assertEquals(player.getUUID(), sign.owner());
        // The owner and name come from the player who placed the sign.
        assertEquals("Dev", sign.ownerName());

        // Without a door the room is no store: the click says so and the sign stays closed.
        click(SIGN);
        assertTrue(lastChat().startsWith("tcgpacks.store.scan.no_door"), lastChat());
        assertFalse(sign.isOpen());

        // store() puts down a new sign, so the earlier block entity is dropped for the new one.
        sign = store();
        // The first click scans and opens, the second closes, and the third opens again and writes
        // the scan summary to chat.
        click(SIGN);
        assertTrue(sign.isOpen());
        click(SIGN);
        assertEquals("tcgpacks.store.sign.closed", overlay());
        assertFalse(sign.isOpen());
        click(SIGN);
        ShopScan scan = sign.scan();
        assertEquals("tcgpacks.store.sign.opened[" + scan.size() + ", 1, 1, 1, 1]", lastChat());
        // The inside is 9 by 9 blocks and 4 high, which gives 324 air blocks; the sign, shelf and
        // register take 3 of them, leaving 321.
        assertEquals(9 * 9 * 4 - 3, scan.size(), "the room's air but the sign, shelf and register");
        assertEquals(List.of(SHELF), scan.shelves());
        assertEquals(List.of(REGISTER), scan.registers());
        assertEquals(List.of(DOOR), scan.doors());

        // Prices come from the sign: the market price until one is set there.
        Product pack = new Product("base1", Variant.UNLIMITED);
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(SHELF);
        // With no price set on the sign, the shelf uses the product's market price.
        assertEquals(pack.market(level), shelf.priceIn(sign, pack));
        sign.setPrice(pack, 777);
        assertEquals(777, shelf.priceIn(sign, pack));

        // The rating is kept on the sign.
        ShopSignBlockEntity copy = new ShopSignBlockEntity(SIGN, sign.getBlockState());
        // The round trip through a detached copy shows the rating, score and prices are in the
        // sign's saved data.
        copy.loadCustomOnly(sign.saveCustomOnly(level.registryAccess()), level.registryAccess());
        assertEquals(sign.rating(), copy.rating());
        assertEquals(sign.ratingScore(), copy.ratingScore());
        assertEquals(777, copy.prices().get(pack));

        // The door goes: at the next check the store closes and the owner is told.
        assertTrue(start.breakBlock(DOOR));
        // Ticking past the rescan interval, with 12 ticks to spare, makes sure a rescan runs after
        // the door is broken.
        start.tick(ShopSignBlockEntity.rescanTicks() + 12);
        assertFalse(sign.isOpen());
        assertTrue(lastChat().startsWith("tcgpacks.store.sign.auto_closed"), lastChat());
    }

    /** The index-th text box of the screen; -1 is the last. */
    EditBox box(Screen screen, int index) {
        List<EditBox> boxes = screen.renderables.stream().filter(r -> r instanceof EditBox)
                .map(r -> (EditBox) r).toList();
        // A negative index counts from the end: with seven boxes, -1 gives index 6.
        return boxes.get(index < 0 ? boxes.size() + index : index);
    }

    void type(Screen screen, EditBox box, String text) {
        // Clicking just inside the box focuses it. The twelve backspaces then clear up to twelve
        // characters of old text before the new text is typed.
        screen.mouseClicked(box.getX() + 2, box.getY() + 2, 0);
        for (int i = 0; i < 12; i++) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    void press(Screen screen, String label) {
        for (var r : screen.renderables) {
            // A button is found by its label text, and only the first match is pressed.
            if (r instanceof Button b && b.getMessage().getString().equals(label)) {
                b.onPress();
                return;
            }
        }
        // A missing label fails the test rather than silently doing nothing.
        throw new AssertionError("no button " + label);
    }

    @Test
    void e6TheManagerOpensThePriceSheetAndKeepsThePricesAndMarkup() {
        ShopSignBlockEntity sign = store();
        placeOnFloor(MANAGER, Direction.EAST, new ItemStack(ModBlocks.STORE_MANAGER_ITEM.get()));
        // Scanning now, rather than waiting for the next rescan, lets the manager see the shelf
        // stock straight away.
        sign.scanNow();
        click(MANAGER);
        Screen screen = start.client.screen;
        assertTrue(screen instanceof StoreManagerScreen, String.valueOf(screen));

        // The rows as the sheet lists them (no cards), six a page.
        List<Product> rows = StoreManager.open(level, MANAGER, sign).rows().stream()
                .map(StoreManager.Row::product).filter(p -> !p.isCard()).toList();
        Product unlimited = new Product("base1", Variant.UNLIMITED);
        Product first = new Product("base1", Variant.FIRST_EDITION);
        int at = rows.indexOf(unlimited);
        int other = rows.indexOf(first);
        assertEquals(at / 6, other / 6, "both on one page");
        // The page holding the unlimited row is at / 6, reached by that many presses of the down
        // arrow.
        for (int page = 0; page < at / 6; page++) press(screen, "▼");

        // The markup fills the page from the market; one box is typed over, one gets a slip.
        type(screen, box(screen, -1), "25");
        press(screen, "tcgpacks.store.manager.apply");
        // The expected box text is the market price times 1.25, rounded to cents: a market of 400
        // gives 500, shown as "5.00".
        long marked = Math.round(first.market(level) * 125.0 / 100.0);
        // A row's price box sits at 1 plus its place on the page.
        assertEquals(String.format("%d.%02d", marked / 100, marked % 100), box(screen, 1 + other % 6).getValue());
        // "4.25" is read as 425 cents, while "x5" is not a number and leaves the first-edition
        // price cleared.
        type(screen, box(screen, 1 + at % 6), "4.25");
        type(screen, box(screen, 1 + other % 6), "x5");
        press(screen, "gui.done");
        start.sync();
        assertNull(start.client.screen);
        assertEquals(425, sign.prices().get(unlimited));
        assertFalse(sign.prices().has(first), "cleared, then no number: it sells at market");
        // This loop checks the other rows on the same page: each with a market price above 0 keeps
        // its marked-up price when Done is pressed.
        for (Product p : rows.subList(at / 6 * 6, Math.min(rows.size(), at / 6 * 6 + 6))) {
            long m = p.market(level);
            if (!p.equals(unlimited) && !p.equals(first) && m > 0) {
                assertEquals(Math.round(m * 125.0 / 100.0), sign.prices().get(p), "marked up: " + p);
            }
        }
        assertEquals(25, sign.markupPercent());

        // Opened again, the sheet carries them.
        click(MANAGER);
        screen = start.client.screen;
        // The sheet opens again on the first page, so it is paged down again before the boxes are
        // read.
        for (int page = 0; page < at / 6; page++) press(screen, "▼");
        assertEquals("4.25", box(screen, 1 + at % 6).getValue());
        assertEquals("25", box(screen, -1).getValue());
        GuiGraphics g = new GuiGraphics();
        screen.render(g, 0, 0, 0f);
        assertTrue(g.hasDrawn("tcgpacks.store.manager.traffic[2,"), g.drawnStrings().toString());
        screen.onClose();

        // A manager outside any store has no sheet to show.
        placeOnFloor(new BlockPos(447, 64, 16), Direction.NORTH, new ItemStack(ModBlocks.STORE_MANAGER_ITEM.get()));
        click(new BlockPos(447, 64, 16));
        assertEquals("tcgpacks.store.manager.no_store", overlay());
    }

    @Test
    void e7TheRatingTerminalShowsTheStarsAndFacts() {
        ShopSignBlockEntity sign = store();
        // Hung on the inside of the east wall.
        BlockPos wall = new BlockPos(X1, 65, 25);
        player.moveTo(447.5, 64, 25.5, -90f, 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.STORE_RATING_TERMINAL_ITEM.get()));
        start.useItemOn(wall, Direction.WEST);
        // Clicking the wall's west face puts the terminal on the block just inside the room.
        BlockPos terminal = wall.west();
        assertTrue(level.getBlockState(terminal).is(ModBlocks.STORE_RATING_TERMINAL.get()));
        // It hangs on walls only: on the floor it is not placed.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.STORE_RATING_TERMINAL_ITEM.get()));
        start.useItemOn(new BlockPos(447, 63, 25), Direction.UP);
        assertTrue(level.getBlockState(new BlockPos(447, 64, 25)).isAir());
        click(SIGN);
        assertTrue(sign.isOpen());
        assertTrue(sign.rating() > 0, "gates all hold: " + sign.ratingResult().gateHints());
        // The terminal's STARS state follows the sign's rating.
        assertEquals(sign.rating(), level.getBlockState(terminal).getValue(StoreRatingBlock.STARS));

        click(terminal);
        Screen screen = start.client.screen;
        assertTrue(screen instanceof StoreRatingScreen, String.valueOf(screen));
        GuiGraphics g = new GuiGraphics();
        screen.render(g, 0, 0, 0f);
        assertEquals(5, g.drawnStrings().stream().filter("★"::equals).count());
        assertTrue(g.hasDrawn("tcgpacks.rating.score[" + sign.ratingScore() + ", " + StoreRating.maxScore() + "]"),
                g.drawnStrings().toString());
        // Over the depth line its tooltip names the facts: eight packs in stock.
        int left = (screen.width - 430) / 2, top = (screen.height - 236) / 2;
        g = new GuiGraphics();
        screen.render(g, left + 20, top + 20, 0f);
        assertTrue(g.hasDrawn("tcgpacks.rating.effect[" + sign.rating() + ", "), g.drawnTooltips().toString());
        g = new GuiGraphics();
        // 52 + 19 + 2 × 10 + 2 = 93 pixels below the panel top; the tooltip there reports the 8
        // packs stocked by store().
        screen.render(g, left + 20, top + 52 + 19 + 2 * 10 + 2, 0f);
        assertTrue(g.hasDrawn("tcgpacks.rating.info.depth[8]"), g.drawnTooltips().toString());
        press(screen, "tcgpacks.rating.close");
        assertNull(start.client.screen);
    }

    @Test
    void e8AStrangerCannotBreakTheOwnersStoreBlocksTheOwnerCan() {
        // No sign is placed here, so only the owner recorded on each placed block decides who may
        // break it.
        buildRoom(false);
        placeOnFloor(SHELF, Direction.NORTH, new ItemStack(ModBlocks.SHELF_ITEM.get()));
        placeOnFloor(new BlockPos(446, 64, 24), Direction.NORTH, new ItemStack(ModBlocks.SEALED_SHELF_ITEM.get()));
        ServerPlayer stranger = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "Stranger"));
        stranger.setGameMode(GameType.SURVIVAL);
        // The sealed shelf placed at x 446 also covers this spot two blocks up, which is one of
        // its other parts.
        BlockPos top = new BlockPos(447, 66, 24);
        for (BlockPos at : List.of(SHELF, top)) {
            // Each check passes only if the break was refused and the block is still there.
            assertFalse(stranger.gameMode.destroyBlock(at) || level.getBlockState(at).isAir(), at.toString());
        }
        // The stranger's own shelf is safe from the player in turn, with a word why.
        stranger.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.SHELF_ITEM.get()));
        // The stranger stands two blocks south of their spot, facing north, and places a shelf
        // there as their own.
        stranger.moveTo(442.5, 64, 27.5, 180f, 0f);
        BlockPos theirs = new BlockPos(442, 64, 25);
        stranger.gameMode.useItemOn(stranger, level, stranger.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(theirs.below()), Direction.UP, theirs.below(), false));
        assertFalse(start.breakBlock(theirs));
        assertEquals("tcgpacks.store.not_yours_break", overlay());

        // The owner breaks his own.
        assertTrue(start.breakBlock(SHELF) && start.breakBlock(top) && stranger.gameMode.destroyBlock(theirs));
        assertTrue(level.getBlockState(SHELF).isAir() && level.getBlockState(top).isAir());
    }

    @Test
    void onlyTheOwnerTogglesAndARegisterWithoutQueueRoomKeepsTheStoreShut() {
        ShopSignBlockEntity sign = store();
        ServerPlayer stranger = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "Other"));
        // The toggle is refused for anyone but the owner, and the sign stays closed.
        sign.toggle(stranger);
        assertFalse(sign.isOpen(), "a stranger cannot open it");

        // The register turned to the wall leaves no room for a queue.
        set(REGISTER, Blocks.AIR.defaultBlockState());
        // The register is moved one block west, next to the west wall, and placed facing east; the
        // player then returns to the sign.
        placeOnFloor(REGISTER.west(), Direction.EAST, new ItemStack(ModBlocks.REGISTER_ITEM.get()));
        player.moveTo(445.5, 64, 25.5, 0f, 0f);
        click(SIGN);
        // The scan reports NO_REGISTER, and the store stays shut.
        assertEquals(ShopScan.Status.NO_REGISTER, sign.scan().status());
        assertTrue(lastChat().startsWith("tcgpacks.store.scan.no_register"), lastChat());
        assertFalse(sign.isOpen());
    }

    @Test
    void theSheetIsTakenOnlyFromTheOwnerNearbyAndWithinBounds() {
        ShopSignBlockEntity sign = store();
        placeOnFloor(MANAGER, Direction.EAST, new ItemStack(ModBlocks.STORE_MANAGER_ITEM.get()));
        sign.scanNow();
        Product pack = new Product("base1", Variant.UNLIMITED);
        Product card = Product.card(CardSets.get("base1").card(4), Variant.UNLIMITED);
        // One line is three times the maximum price and one is a card price, to test the clamp and
        // that card lines are dropped.
        var lines = List.of(new StoreManager.Line(pack, StorePrices.MAX_PRICE * 3), new StoreManager.Line(card, 300));

        // At z 45.5 the player is 17 blocks from the manager at z 28.
        player.moveTo(445.5, 64, 45.5, 0f, 0f);
        // The packet goes to the server, and sync lets it be handled before the checks. Here it is
        // refused whole: no price, and the markup stays at its default.
        PacketDistributor.sendToServer(new StoreManager.Prices(MANAGER, lines, 40));
        start.sync();
        assertFalse(sign.prices().has(pack), "too far from the manager");
        assertEquals(ShopSignBlockEntity.DEFAULT_MARKUP_PERCENT, sign.markupPercent());

        player.moveTo(447.5, 64, 28.5, 0f, 0f);
        // From next to the manager the sheet is taken: the pack is clamped to MAX_PRICE and a
        // markup of 4000 is held at 1000.
        PacketDistributor.sendToServer(new StoreManager.Prices(MANAGER, lines, 4000));
        start.sync();
        assertEquals(StorePrices.MAX_PRICE, sign.prices().get(pack));
        assertFalse(sign.prices().has(card), "a card line is not kept");
        assertEquals(1000, sign.markupPercent(), "the markup is held to its range");
    }

    @Test
    void aSignHungOnAWallFallsOffWithTheWall() {
        buildRoom(true);
        BlockPos wall = new BlockPos(X0, 65, 27);
        // Yaw 90 faces west, toward the west wall two and a half blocks away.
        player.moveTo(442.5, 64, 27.5, 90f, 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.SHOP_SIGN_ITEM.get()));
        // Clicking the wall's east face hangs the sign on the block east of it, with WALL set and
        // facing east.
        start.useItemOn(wall, Direction.EAST);
        BlockState hung = level.getBlockState(wall.east());
        assertTrue(hung.getValue(ShopSignBlock.WALL) && hung.getValue(ShopSignBlock.FACING) == Direction.EAST,
                hung.toString());
        set(wall, Blocks.AIR.defaultBlockState());
        assertTrue(level.getBlockState(wall.east()).isAir());
        // Exactly one shop sign item drops where the sign hung.
        assertEquals(1, StoreFixtureJobsTest.count(StoreFixtureJobsTest.drops(level, wall.east()),
                ModBlocks.SHOP_SIGN_ITEM.get()));
    }
}
