/*
 * Drives the four stock fixtures as a player would: each is placed by hand on stone, stocked by
 * right-click, opened and emptied by clicks at screen positions, then broken so its drops can be
 * counted. One booted Start supplies the server, client and player; before each test the inventory
 * is cleared and survival is set, and after it the menu is closed, the inventory cleared and shift
 * released on both sides. Slot clicks go through the client screen at coordinates worked out from
 * the slot and the screen's size, followed by sync so the server applies them before anything is
 * checked. Each test places its fixture at its own x, and drops are discarded once counted.
 */
package com.obnerel.tcgpacks.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.client.GlassCabinetScreen;
import com.obnerel.tcgpacks.store.client.SealedShelfScreen;
import com.obnerel.tcgpacks.store.client.ShelfScreen;
import com.obnerel.tcgpacks.store.client.ShowcaseScreen;

import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** E1-E4: the stock blocks, placed by hand, stocked, opened, emptied through their screens and broken. */
class StoreFixtureJobsTest {
    private final Start start = Start.boot();
    private final ServerPlayer player = start.player;
    private final ServerLevel level = player.serverLevel();

    @BeforeEach
    void ready() {
        // Survival, so breaking drops the fixture and its goods.
        player.getInventory().clearContent();
        player.setGameMode(GameType.SURVIVAL);
    }

    @AfterEach
    void cleanUp() {
        // The menu is closed and shift released on the server and on the client key, then synced,
        // so the next test starts from nothing held or pressed.
        player.closeContainer();
        player.getInventory().clearContent();
        player.setShiftKeyDown(false);
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        start.sync();
    }

    static ItemStack packs(String set, Variant variant, long seed, int count) {
        // The seed changes the stack, not its item.
        return BoosterPackItem.stack(CardSets.get(set), variant, seed).copyWithCount(count);
    }

    static ItemStack cards(int number, int count) {
        // All cards come from base1.
        return CardItem.stack(CardSets.get("base1").card(number)).copyWithCount(count);
    }

    static Item item(String name) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("tcgpacks", name));
    }

    /** Places a block item on stone at x, 63, z from two blocks south, looking north; the block faces south. */
    BlockPos place(int x, int z, ItemStack stack) {
        // Clears air 64 to 67 high over a 5-wide strip on the row so the fixture has room, then
        // lays stone to click on.
        BlockPos floor = new BlockPos(x, 63, z);
        for (int y = 64; y < 68; y++) {
            for (int dx = -2; dx <= 2; dx++) {
                level.setBlockAndUpdate(new BlockPos(x + dx, y, z), Blocks.AIR.defaultBlockState());
            }
        }
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        // Two blocks south, yaw 180 faces north toward the stone, so the fixture turns south to
        // face the player.
        player.moveTo(x + 0.5, 64, z + 2.5, 180f, 0f);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Placement must use the item up, or the fixture is not there.
        assertTrue(start.useItemOn(floor, Direction.UP).consumesAction());
        // The fixture stands on the stone.
        return floor.above();
    }

    /** Right-clicks the block with the stack, gives back the action bar line. */
    String use(BlockPos at, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // SOUTH is the side that faces the player.
        start.useItemOn(at, Direction.SOUTH);
        // The overlay holds the translation key and its arguments, as the asserts show.
        return start.client.gui.overlayMessage().getString();
    }

    /** Opens the block's menu with a bare hand; gives back its screen. */
    AbstractContainerScreen<?> open(BlockPos at) {
        // Empty hand, so the click opens the menu and stocks nothing.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        start.useItemOn(at, Direction.SOUTH);
        return screen();
    }

    /** The open screen, and where on it the middle of a slot is (all four are 176 wide). */
    AbstractContainerScreen<?> screen() {
        return (AbstractContainerScreen<?>) start.client.screen;
    }

    int[] at(int index) {
        Slot slot = screen().getMenu().slots.get(index);
        // The screens differ in height only: 200 for the sealed shelf, 176 for the cabinet, 190
        // for the others.
        int height = screen() instanceof SealedShelfScreen ? 200 : screen() instanceof GlassCabinetScreen ? 176 : 190;
        // Screens are centered, so left is (width - 176) / 2; +8 reaches the middle of a 16-pixel
        // slot; on a width of 400 the left edge is 112.
        return new int[] {(screen().width - 176) / 2 + slot.x + 8, (screen().height - height) / 2 + slot.y + 8};
    }

    /** One frame of the open screen with the mouse over a slot. */
    GuiGraphics hover(int index) {
        GuiGraphics g = new GuiGraphics();
        // One render, so the test can read what was drawn and which tooltips.
        screen().render(g, at(index)[0], at(index)[1], 0f);
        return g;
    }

    /** Presses and releases the mouse over a slot of the open screen. */
    void click(int index, boolean shift) {
        AbstractContainerScreen<?> screen = screen();
        int x = at(index)[0], y = at(index)[1];
        // Shift is held only for this click, then released, and sync lets the server apply it.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        start.sync();
    }

    /** Item entities around a spot, taken out of the world. */
    static List<ItemStack> drops(ServerLevel level, BlockPos at) {
        List<ItemStack> out = new ArrayList<>();
        // Picks up every item entity within 3 blocks and discards it, so no later count sees it.
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(3))) {
            out.add(e.getItem());
            e.discard();
        }
        return out;
    }

    static int count(List<ItemStack> stacks, Item item) {
        return stacks.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    static Item booster() {
        return packs("base1", Variant.UNLIMITED, 1L, 1).getItem();
    }

    int inInventory(Item item) {
        return player.getInventory().countItem(item);
    }

    @Test
    void e1PlaceAFixtureStockItThroughItsMenuAndBreakIt() {
        // Boosters share one item whatever the set, variant or seed, so this counts all of them.
        Item booster = booster();
        for (String name : List.of("sealed_shelf", "gondola_wood")) {
            // The two fixtures sit apart so their parts never overlap.
            int x = name.equals("sealed_shelf") ? 402 : 408;
            BlockPos root = place(x, 2, new ItemStack(item(name)));
            // The gondola is a SealedShelfBlock too, with its own fixture size.
            SealedShelfBlock block = (SealedShelfBlock) level.getBlockState(root).getBlock();
            Fixture f = block.fixture();
            // Each part of the width-by-height grid must be the same block.
            for (int c = 0; c < f.width(); c++) {
                for (int r = 0; r < f.height(); r++) {
                    BlockPos part = SealedShelfBlock.partPos(root, Direction.SOUTH, c, r);
                    assertTrue(level.getBlockState(part).is(block), name + " part " + c + "/" + r);
                }
            }
            // The entity is reached from a part above the root.
            SealedShelfBlockEntity shelf = SealedShelfBlock.entity(level, root.above());
            assertEquals(player.getUUID(), shelf.owner());

            // Two kinds by right-click on an upper part; each takes its own compartment.
            BlockPos top = root.above(f.height() - 1);
            // Three base1 boosters, then two jp_base1, each in a compartment of its own.
            String said = use(top, packs("base1", Variant.UNLIMITED, 5L, 3));
            assertTrue(said.startsWith("tcgpacks.store.sealed_shelf.stocked_in[3"), said);
            use(top, packs("jp_base1", Variant.UNLIMITED, 6L, 2));
            assertEquals(2, shelf.products().size());
            // An opened booster box is no stock: it stays in the hand.
            ItemStack opened = BoosterBoxItem.stack("base1", Variant.UNLIMITED, 7L, List.of(1L, 2L));
            assertEquals("tcgpacks.store.sealed_shelf.opened_display", use(root, opened));
            assertEquals(1, opened.getCount());

            // The menu shows them; a click hands one out, shift-click the rest of the compartment.
            AbstractContainerScreen<?> screen = open(root);
            assertTrue(screen instanceof SealedShelfScreen, String.valueOf(screen));
            // Looks for the compartment that holds the three.
            int shelfSlot = -1;
            for (int i = 0; i < shelf.n(); i++) if (shelf.count(i) == 3) shelfSlot = i;
            GuiGraphics g = hover(shelfSlot);
            // The tooltip key carries the count and the compartment's capacity.
            String tip = "tcgpacks.store.sealed_shelf.compartment_count[3, " + shelf.capacity(shelfSlot) + "]";
            assertTrue(g.hasDrawn(tip),
                    g.drawnTooltips().toString());
            // One goes to the carried stack, leaving 4 of 5.
            click(shelfSlot, false);
            assertEquals(1, screen.getMenu().getCarried().getCount());
            assertEquals(4, shelf.count());
            // Slot n is the first inventory slot after the shelf's n compartments; the carried
            // booster is put down there, then shift-click takes the other two: 3 in the inventory,
            // 2 left.
            click(shelf.n(), false);
            click(shelfSlot, true);
            assertEquals(3, inInventory(booster));
            assertEquals(2, shelf.count());
            // Shift-clicking the boosters in the inventory stocks them again.
            click(shelf.n(), true);
            assertEquals(5, shelf.count());
            assertEquals(0, inInventory(booster));
            screen.onClose();

            // Broken at its top, the whole fixture goes with its goods; only its root drops the fixture.
            player.getInventory().clearContent();
            // Broken at its top part.
            assertTrue(start.breakBlock(top));
            // The whole bottom row is gone.
            for (int c = 0; c < f.width(); c++) {
                assertTrue(level.getBlockState(SealedShelfBlock.partPos(root, Direction.SOUTH, c, 0)).isAir());
            }
            List<ItemStack> drops = drops(level, root);
            // One fixture item and the five boosters.
            assertEquals(1, count(drops, item(name)), name + " " + drops);
            assertEquals(5, count(drops, booster), drops.toString());
        }
    }

    @Test
    void e2PlaceABoosterShelfStockItsBaysAndBreakIt() {
        BlockPos at = place(414, 2, new ItemStack(ModBlocks.SHELF_ITEM.get()));
        ShelfBlockEntity shelf = (ShelfBlockEntity) level.getBlockEntity(at);
        assertEquals(player.getUUID(), shelf.owner());
        // The shelf faces the player.
        assertEquals(Direction.SOUTH, level.getBlockState(at).getValue(ShelfBlock.FACING));

        // Two kinds go into two bays; a booster box does not fit a bay.
        String said = use(at, packs("base1", Variant.UNLIMITED, 11L, 40));
        assertTrue(said.startsWith("tcgpacks.store.shelf.stocked_in[40"), said);
        use(at, packs("base1", Variant.FIRST_EDITION, 12L, 4));
        assertEquals(List.of(32, 8, 4, 0), List.of(shelf.count(0), shelf.count(1), shelf.count(2), shelf.count(3)));
        assertFalse(shelf.accepts(BoosterBoxItem.stack("base1", Variant.UNLIMITED, 13L, null)));

        // Crouching, the click points to the price manager instead of opening the shelf.
        player.setShiftKeyDown(true);
        // Crouching, the click only points to the price manager and no screen opens.
        assertEquals("tcgpacks.store.shelf.prices_at_manager", use(at, ItemStack.EMPTY));
        assertEquals(null, start.client.screen);
        player.setShiftKeyDown(false);

        AbstractContainerScreen<?> screen = open(at);
        assertTrue(screen instanceof ShelfScreen, String.valueOf(screen));
        // Hovering draws every bay's count over 32 and bay 2's label.
        List<String> drawn = hover(0).drawnStrings();
        assertTrue(drawn.containsAll(List.of("32/32", "8/32", "4/32", "tcgpacks.store.shelf.compartment[4]")),
                drawn.toString());

        // A click hands one out; emptied by shift-click, the bay keeps its label until clicked once more.
        click(2, false);
        click(4, false);
        click(2, true);
        Item booster = shelf.items(0).get(0).getItem();
        assertEquals(4, inInventory(booster));
        assertEquals(0, shelf.count(2));
        // The emptied bay still shows its label and 0/32.
        assertTrue(shelf.label(2) != null && hover(0).drawnStrings().contains("0/32"));
        // A click on the empty bay clears the label.
        click(2, false);
        assertEquals(null, shelf.label(2));
        // Key 3 over a bay takes one into the third hotbar slot.
        hover(1);
        screen.keyPressed(GLFW.GLFW_KEY_3, 0, 0);
        assertEquals(7, shelf.count(1));
        assertEquals(1, player.getInventory().getItem(2).getCount());
        screen.onClose();

        player.getInventory().clearContent();
        assertTrue(start.breakBlock(at));
        List<ItemStack> drops = drops(level, at);
        assertEquals(1, count(drops, ModBlocks.SHELF_ITEM.get()));
        // 32 in bay 0 and 7 in bay 1; those in the inventory were cleared before the break.
        assertEquals(39, count(drops, booster), drops.toString());
    }

    @Test
    void e3PlaceAGlassCabinetStockCardsAndBoostersAndBreakIt() {
        BlockPos at = place(420, 2, new ItemStack(ModBlocks.GLASS_CABINET_ITEM.get()));
        GlassCabinetBlockEntity cabinet = (GlassCabinetBlockEntity) level.getBlockEntity(at);
        assertEquals(player.getUUID(), cabinet.owner());

        // Three cards, two boosters and a box make six.
        assertTrue(use(at, cards(4, 3)).startsWith("tcgpacks.store.glass_cabinet.stocked_in[3"));
        use(at, packs("base1", Variant.UNLIMITED, 21L, 2));
        use(at, BoosterBoxItem.stack("base1", Variant.UNLIMITED, 22L, null));
        assertEquals(6, cabinet.count());

        AbstractContainerScreen<?> screen = open(at);
        assertTrue(screen instanceof GlassCabinetScreen, String.valueOf(screen));
        // The cards are taken out and put down in the inventory; stone from the inventory is not taken.
        click(0, false);
        click(6, false);
        assertEquals(3, inInventory(cards(4, 1).getItem()));
        assertEquals(3, cabinet.count());
        // Inventory index 10 shows as menu slot 7; sync sends the change to the client before
        // clicking.
        player.getInventory().setItem(10, new ItemStack(Items.STONE, 5));
        player.getInventory().setItem(11, packs("base1", Variant.UNLIMITED, 23L, 1));
        start.sync();
        // Pick the stone up, try slot 0, which refuses it, then put it back.
        click(7, false);
        click(0, false);
        assertTrue(cabinet.item(0).isEmpty(), "stone is no goods");
        click(7, false);
        // A booster goes in by hand.
        int pack = 6;
        // Looks for the booster among the 36 inventory slots instead of assuming its index.
        for (int i = 6; i < 42; i++) if (screen.getMenu().slots.get(i).getItem().getItem() == booster()) pack = i;
        click(pack, false);
        // Put into slot 0: 3 goods plus this booster.
        click(0, false);
        assertEquals(4, cabinet.count());
        screen.onClose();

        player.getInventory().clearContent();
        assertTrue(start.breakBlock(at));
        List<ItemStack> drops = drops(level, at);
        assertEquals(1, count(drops, ModBlocks.GLASS_CABINET_ITEM.get()));
        // Two boosters and the one put in by hand; the cards went to the inventory first.
        assertEquals(3, count(drops, booster()), drops.toString());
        assertEquals(1, count(drops, BoosterBoxItem.stack("base1", Variant.UNLIMITED, 1L, null).getItem()));
    }

    @Test
    void e4PlaceAShowcaseLayCardsInItsTrayAndBreakIt() {
        BlockPos at = place(426, 2, new ItemStack(ModBlocks.SHOWCASE_ITEM.get()));
        ShowcaseBlockEntity showcase = (ShowcaseBlockEntity) level.getBlockEntity(at);
        assertEquals(player.getUUID(), showcase.owner());

        assertTrue(use(at, cards(2, 2)).startsWith("tcgpacks.store.showcase.stocked_in[2"));
        // Two of card 2 and one of card 20 make two products.
        use(at, cards(20, 1));
        assertEquals(2, showcase.products().size());

        // A booster is no card: the click opens the tray instead of stocking it.
        use(at, packs("base1", Variant.UNLIMITED, 31L, 1));
        AbstractContainerScreen<?> screen = screen();
        assertTrue(screen instanceof ShowcaseScreen, String.valueOf(screen));
        assertEquals(3, showcase.count());
        GuiGraphics g = hover(0);
        assertTrue(g.drawnItems().stream().anyMatch(i -> i.getCount() == 2 && i.getItem() instanceof CardItem));
        // The hover tooltip names the card and its number in the set.
        assertTrue(g.hasDrawn("First Tide 2/11"), g.drawnTooltips().toString());

        // Shift-click takes the cards back into the inventory, and puts them in again.
        click(0, true);
        assertEquals(2, inInventory(cards(2, 1).getItem()));
        assertEquals(1, showcase.count());
        int back = 12;
        // After the 12 tray slots, the 36 inventory slots are searched for the cards.
        for (int i = 12; i < 48; i++) if (screen.getMenu().slots.get(i).getItem().getItem() instanceof CardItem) back = i;
        click(back, true);
        assertEquals(3, showcase.count());
        screen.onClose();

        player.getInventory().clearContent();
        assertTrue(start.breakBlock(at));
        List<ItemStack> drops = drops(level, at);
        assertEquals(1, count(drops, ModBlocks.SHOWCASE_ITEM.get()));
        // Cards share one item, so this counts card 2 and card 20 together: 2 + 1.
        assertEquals(3, count(drops, cards(2, 1).getItem()), drops.toString());
    }
}
