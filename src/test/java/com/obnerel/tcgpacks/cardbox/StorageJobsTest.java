/*
 * These tests cover four storage blocks from end to end through the booted host. Each test places
 * its block on stone as the player, opens it with an empty hand, and moves stock by clicking
 * inventory slots, grid cells and named widgets. It then checks the server block entity, the
 * client menu's mirror, hopper transfer, the refusal of a second player, and what breaking the
 * block leaves. The click and widget helpers come from BinderJobsTest. Each test uses its own x
 * coordinate, so blocks from different tests never share ground.
 */
package com.obnerel.tcgpacks.cardbox;

import static com.obnerel.tcgpacks.binder.BinderJobsTest.card;
import static com.obnerel.tcgpacks.binder.BinderJobsTest.clickSlot;
import static com.obnerel.tcgpacks.binder.BinderJobsTest.clickAt;
import static com.obnerel.tcgpacks.binder.BinderJobsTest.press;
import static com.obnerel.tcgpacks.binder.BinderJobsTest.slotOf;
import static com.obnerel.tcgpacks.binder.BinderJobsTest.widget;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlock;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlockEntity;
import com.obnerel.tcgpacks.bulkbox.BulkBoxMenu;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlockEntity;
import com.obnerel.tcgpacks.bulkbox.client.BulkBoxScreen;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.cabinet.StorageCabinetMenu;
import com.obnerel.tcgpacks.cabinet.client.StorageCabinetScreen;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.cardbox.client.CardBoxScreen;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.Product;

import host.Start;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** B5-B8: the card box, the storage cabinet, the bulk box and the bulk sale box. */
class StorageJobsTest {
    /**
     * A fresh host is booted for each test instance. cleanUp puts it back to an empty player with
     * no open menu.
     */
    private final Start start = Start.boot();

    @AfterEach
    void cleanUp() {
        // Shift is released first. Tests hold it down for shift-clicks, and a failure partway
        // through would otherwise leave it pressed for the next test.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        start.player.closeContainer();
        start.client.setScreen(null);
        start.player.getInventory().clearContent();
        start.player.clearReceivedMessages();
        start.sync();
    }

    /** Places the block item on stone at {@code pos}, as the player, standing beside it. */
    private BlockPos place(ItemStack item, BlockPos pos) {
        // The player stands at the block's x centre, 2.5 blocks along z and at the same height,
        // within reach of both the stone and the block.
        start.player.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 2.5);
        // Stone under pos gives the placement a face to click against.
        start.player.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        start.player.getInventory().setItem(0, item);
        // Hotbar slot 0 is selected so the item used is the one just put there.
        start.player.getInventory().selected = 0;
        // Using the top face of the stone places the block item one above, at pos.
        start.useItemOn(pos.below(), Direction.UP);
        return pos;
    }

    /** Opens the block with an empty hand. */
    private Screen open(BlockPos pos) {
        // An empty hand makes the use open the block rather than place or insert anything.
        start.player.getInventory().setItem(0, ItemStack.EMPTY);
        start.useItemOn(pos, Direction.NORTH);
        return start.client.screen;
    }

    private void hopper(BlockPos pos, ItemStack... items) {
        // A downward-facing hopper pushes into the block when it sits above. When it sits below,
        // it pulls from the block above it.
        start.player.level().setBlock(pos, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.DOWN), Block.UPDATE_ALL);
        HopperBlockEntity hopper = (HopperBlockEntity) start.player.level().getBlockEntity(pos);
        // Items fill the hopper's slots from 0 upward, one argument per slot.
        for (int i = 0; i < items.length; i++) hopper.setItem(i, items[i]);
    }

    /** The item the broken block dropped. */
    private ItemStack broken(BlockPos pos, ItemLike item) {
        start.breakBlock(pos);
        // The search covers a box one block beyond pos and keeps only stacks of the expected item.
        List<ItemEntity> drops = start.player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1),
                e -> e.getItem().is(item.asItem()));
        assertEquals(1, drops.size());
        // The stack is copied before the entity is discarded, so the returned stack outlives the
        // dropped entity. The discard keeps the drop from being found by later searches.
        ItemStack stack = drops.get(0).getItem().copy();
        drops.get(0).discard();
        return stack;
    }

    /** A stranger using the block is told so and gets no menu. */
    private void strangerRefused(BlockPos pos, String key) {
        // The stranger's UUID is derived from a fixed name, so it never matches the placing
        // player's owner UUID.
        ServerPlayer stranger = new ServerPlayer(start.server, start.server.overworld(),
                new GameProfile(UUID.nameUUIDFromBytes("Stranger".getBytes()), "Stranger"), ClientInformation.createDefault());
        stranger.setPos(start.player.position());
        // The use goes straight through the server's game mode with an empty main hand, so no
        // client screen is involved.
        stranger.gameMode.useItemOn(stranger, stranger.level(), ItemStack.EMPTY, net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.phys.BlockHitResult(pos.getCenter(), Direction.NORTH, pos, false));
        // Messages are matched by prefix on the translation key, because arguments can follow the
        // key in the string.
        assertTrue(stranger.getReceivedMessages().stream().anyMatch(m -> m.getString().startsWith(key)));
        // The stranger's menu is still its own inventory, so no block menu was opened.
        assertTrue(stranger.containerMenu == stranger.inventoryMenu);
    }

    private void clickCell(Screen screen, int cell) {
        // The grid is 12 cells wide with 18 pixels per cell, and the + 4 lands inside the cell.
        // For cell 13: column 13 % 12 = 1 and row 13 / 12 = 1, so the click is at GRID_X + 22,
        // GRID_Y + 22. The cabinet test uses the same card box grid constants.
        clickAt(screen, CardBoxMenu.GRID_X + cell % 12 * 18 + 4, CardBoxMenu.GRID_Y + cell / 12 * 18 + 4);
        start.sync();
    }

    private void type(Screen screen, String text) {
        // Pressing the search widget focuses it, so the characters typed next go into the search
        // text.
        press(screen, widget(screen, "tcgpacks.card_box.search"));
        for (char c : text.toCharArray()) screen.charTyped(c, 0);
    }

    @Test
    void b5CardBox() {
        BlockPos pos = place(new ItemStack(ModBlocks.CARD_BOX_ITEM.get()), new BlockPos(120, 64, 20));
        CardBoxBlockEntity box = assertInstanceOf(CardBoxBlockEntity.class, start.player.level().getBlockEntity(pos));
        assertEquals(start.player.getUUID(), box.owner());
        var inv = start.player.getInventory();
        // The box will hold 5 + 3 + 2 = 10 cards of three distinct kinds.
        ItemStack tide = card("base1", 0, 5);
        ItemStack storm = card("sv8", 1, 3);
        ItemStack duel = card("duel_lob", 0, 2);
        inv.setItem(9, tide.copy());
        inv.setItem(10, storm.copy());
        inv.setItem(11, duel.copy());
        // A card box item in the inventory has to survive store-all rather than be stored.
        inv.setItem(12, new ItemStack(ModBlocks.CARD_BOX_ITEM.get()));
        CardBoxScreen screen = assertInstanceOf(CardBoxScreen.class, open(pos));

        // Shift-click one stack in, carry another onto the grid, then store all the rest; the box item stays.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // The shift-click moves all five tide cards. The plain click then picks up the storm
        // stack, and clickCell drops it on the grid. Store-all finally takes the two duel cards.
        clickSlot(screen, slotOf(start, 9));
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        clickSlot(screen, slotOf(start, 10));
        clickCell(screen, 0);
        press(screen, widget(screen, "tcgpacks.card_box.store_all"));
        start.sync();
        assertEquals(10, box.total());
        assertEquals(3, box.distinct());
        assertTrue(start.player.containerMenu.getCarried().isEmpty());
        assertTrue(inv.getItem(12).is(ModBlocks.CARD_BOX_ITEM.get()));
        CardBoxMenu menu = (CardBoxMenu) start.client.player.containerMenu;
        // The client menu's mirror has to agree with the server box: 5 tide cards.
        assertEquals(5, menu.mirror().count(Binder.plainCard(tide)));

        // Search for one card and take one of it; a shift-click takes the rest of the stack.
        screen.tick();
        // Searching for "sv8" leaves only the storm card, so cell 0 is storm. A plain click takes
        // one, 3 → 2 in the box.
        type(screen, "sv8");
        clickCell(screen, 0);
        assertEquals(1, countKind(storm));
        assertEquals(2, box.count(Binder.plainCard(storm)));
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        // A shift-click takes the other two, so the inventory holds all 3 and the box and its
        // mirror hold none.
        clickCell(screen, 0);
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertEquals(0, box.count(Binder.plainCard(storm)));
        assertEquals(3, countKind(storm));
        assertEquals(0, menu.mirror().count(Binder.plainCard(storm)));

        // Cleared search, sorted by count, most first: the five First Tide cards lead.
        for (int i = 0; i < 3; i++) screen.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (int i = 0; i < 3; i++) press(screen, widget(screen, "tcgpacks.card_box.sort."));
        press(screen, widget(screen, "▲"));
        // Taking one from cell 0 drops tide from 5 to 4, which proves the five-tide stack sorted
        // first.
        clickCell(screen, 0);
        assertEquals(4, box.count(Binder.plainCard(tide)));
        for (int i = 0; i < 2; i++) press(screen, widget(screen, "tcgpacks.card_box.sort."));
        press(screen, widget(screen, "▼"));

        // A hopper above feeds the box, a hopper below draws in box order: the first set's card first.
        hopper(pos.above(), card("sv8", 1, 2));
        hopper(pos.below());
        start.tick(20);
        assertEquals(2, box.count(Binder.plainCard(storm)) + countIn(pos.above(), storm));
        // Only tide reaches the lower hopper. The box hands out the first set's card before storm
        // or duel.
        assertTrue(countIn(pos.below(), tide) > 0);
        assertEquals(0, countIn(pos.below(), storm) + countIn(pos.below(), duel));
        // The mirror still matches the server after hopper moves that no click made.
        assertEquals(box.count(Binder.plainCard(storm)), menu.mirror().count(Binder.plainCard(storm)));
        // Both hoppers are replaced or removed, so nothing moves during the stranger check or the
        // break.
        start.player.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        start.player.level().removeBlock(pos.above(), false);

        // A stranger is refused; broken, the box keeps its cards in the item, and placed again has them.
        strangerRefused(pos, "tcgpacks.card_box.not_owner");
        start.player.closeContainer();
        long total = box.total();
        ItemStack item = broken(pos, ModBlocks.CARD_BOX.get());
        assertEquals(total, item.get(ModComponents.CARD_BOX.get()).total());
        assertTrue(item.getTooltipLines(net.minecraft.world.item.Item.TooltipContext.EMPTY, null,
                net.minecraft.world.item.TooltipFlag.Default.NORMAL).stream().map(c -> c.getString()).toList()
                .contains("tcgpacks.card_box.contents[" + total + ", 3]"));
        place(item, pos);
        assertEquals(total, ((CardBoxBlockEntity) start.player.level().getBlockEntity(pos)).total());
        // The block is removed without drops, so the area stays clear.
        start.player.level().removeBlock(pos, false);
    }

    @Test
    void b6StorageCabinet() {
        BlockPos pos = place(new ItemStack(ModBlocks.STORAGE_CABINET_ITEM.get()), new BlockPos(130, 64, 20));
        StorageCabinetBlockEntity cabinet = (StorageCabinetBlockEntity) start.player.level().getBlockEntity(pos);
        assertEquals(start.player.getUUID(), cabinet.owner());
        var inv = start.player.getInventory();
        // The packs use seeds 1 and 2. Slot 10 holds a third pack of base1 with another seed,
        // which should count as the same kind as tide.
        ItemStack tide = BoosterPackItem.stack(CardSets.get("base1"), 1L);
        ItemStack storm = BoosterPackItem.stack(CardSets.get("sv8"), 2L);
        inv.setItem(9, tide.copyWithCount(3));
        inv.setItem(10, BoosterPackItem.stack(CardSets.get("base1"), 7L)); // another seed, the same kind
        inv.setItem(11, storm.copyWithCount(2));
        inv.setItem(12, card("base1", 0, 1)); // a loose card is no sealed good
        StorageCabinetScreen screen = assertInstanceOf(StorageCabinetScreen.class, open(pos));

        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        clickSlot(screen, slotOf(start, 9));
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        clickSlot(screen, slotOf(start, 11));
        clickCell(screen, 0);
        press(screen, widget(screen, "tcgpacks.storage_cabinet.store_all"));
        start.sync();
        // Stored: 3 + 1 tide packs and 2 storm packs make 6 goods of 2 kinds. The loose card stays
        // in the inventory.
        assertEquals(6, cabinet.total());
        assertEquals(2, cabinet.distinct());
        assertEquals(1, inv.getItem(12).getCount());
        StorageCabinetMenu menu = (StorageCabinetMenu) start.client.player.containerMenu;
        assertEquals(4, menu.mirror().count(StorageCabinetContents.Kind.of(tide)));

        // The set filter's second step, the modern era, narrows to one kind: a click takes one, a shift-click a stack.
        screen.tick();
        // The filter button's label names its current step. Pressing "all sets" moves to the
        // classic step, and pressing "classic" moves to modern, where only storm shows.
        press(screen, widget(screen, "tcgpacks.storage_cabinet.filter.all_sets"));
        press(screen, widget(screen, "tcgpacks.storage_cabinet.era.classic"));
        // A plain click takes one storm pack, 2 → 1. The shift-click after it takes the last.
        clickCell(screen, 0);
        assertEquals(1, cabinet.count(StorageCabinetContents.Kind.of(storm)));
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        clickCell(screen, 0);
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        assertEquals(0, cabinet.count(StorageCabinetContents.Kind.of(storm)));
        assertEquals(0, menu.mirror().count(StorageCabinetContents.Kind.of(storm)));
        assertEquals(2, countKind(storm));
        screen.tick();
        press(screen, widget(screen, "tcgpacks.storage_cabinet.era.modern")); // no sv8 left: back to all sets
        // The lookup finds the filter back on all sets once the modern era has no goods left.
        widget(screen, "tcgpacks.storage_cabinet.filter.all_sets");

        // A hopper feeds it; a stranger is refused; broken, the item keeps the goods.
        hopper(pos.above(), storm.copyWithCount(1));
        // One storm pack fed from above brings the cabinet back to 1.
        start.tick(10);
        assertEquals(1, cabinet.count(StorageCabinetContents.Kind.of(storm)));
        assertEquals(1, menu.mirror().count(StorageCabinetContents.Kind.of(storm)));
        start.player.level().removeBlock(pos.above(), false);
        strangerRefused(pos, "tcgpacks.storage_cabinet.not_owner");
        start.player.closeContainer();
        ItemStack item = broken(pos, ModBlocks.STORAGE_CABINET.get());
        // The item keeps the 4 tide packs plus the 1 storm pack: 5 goods.
        assertEquals(5, item.get(ModComponents.STORAGE_CABINET.get()).total());
    }

    /**
     * countKind sums every main-inventory stack whose cabinet Kind equals that of like. It is used
     * both for loose cards and for packs.
     */
    private int countKind(ItemStack like) {
        int n = 0;
        for (ItemStack s : start.player.getInventory().items) {
            if (!s.isEmpty() && StorageCabinetContents.Kind.of(s).equals(StorageCabinetContents.Kind.of(like))) n += s.getCount();
        }
        return n;
    }

    @Test
    void b7BulkBox() {
        BlockPos pos = place(new ItemStack(ModBlocks.BULK_BOX_ITEM.get()), new BlockPos(140, 64, 20));
        BulkBoxBlockEntity box = (BulkBoxBlockEntity) start.player.level().getBlockEntity(pos);
        assertEquals(216, box.getContainerSize());
        // Box slots 0 to 59 each get one base1 card, numbered 0 to 10 in turn, so slot 60 is the
        // first empty one.
        for (int i = 0; i < 60; i++) box.setItem(i, card("base1", i % 11, 1));
        var inv = start.player.getInventory();
        inv.setItem(9, card("sv8", 0, 5));
        inv.setItem(10, BoosterPackItem.stack(CardSets.get("base1"), 1L)); // no card: stays out
        BulkBoxScreen screen = assertInstanceOf(BulkBoxScreen.class, open(pos));
        BulkBoxMenu client = (BulkBoxMenu) start.client.player.containerMenu;
        // The client menu shows slot 53 filled, since box slot 53 is among the sixty filled.
        assertTrue(client.getSlot(53).hasItem());

        // Shift-click fills the whole box, past the window: the first empty slot is 60, out of sight.
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, true);
        clickSlot(screen, slotOf(start, 9));
        clickSlot(screen, slotOf(start, 10));
        start.client.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, false);
        // The five sv8 cards land together in box slot 60, beyond the visible window. The booster
        // pack is no card and stays in inventory slot 10.
        assertEquals(5, box.getItem(60).getCount());
        assertTrue(inv.getItem(10).is(com.obnerel.tcgpacks.registry.ModItems.BOOSTER_PACK.get()));

        // The down arrow scrolls the window one row: slot 0 now shows box slot 9.
        press(screen, widget(screen, "▼"));
        start.sync();
        // The server menu's row is 1 after the arrow press.
        assertEquals(1, ((BulkBoxMenu) start.player.containerMenu).row());
        // Rows are 9 slots wide: client slot 0 shows box slot 9, and client slot 51 shows box slot
        // 60.
        assertTrue(ItemStack.isSameItemSameComponents(box.getItem(9), client.getSlot(0).getItem()));
        assertTrue(ItemStack.isSameItemSameComponents(box.getItem(60), client.getSlot(51).getItem()));

        // A hopper feeds it; broken, it keeps every card in the item.
        hopper(pos.above(), card("sv8", 0, 2));
        start.tick(20);
        // The hopper's two sv8 cards join the stack in slot 60: 5 + 2 = 7.
        assertEquals(7, box.getItem(60).getCount());
        start.player.level().removeBlock(pos.above(), false);
        start.player.closeContainer();
        ItemStack item = broken(pos, ModBlocks.BULK_BOX.get());
        // The broken item counts 60 base1 cards plus 7 sv8 cards: 67.
        assertEquals(67, BulkBoxBlock.cards(item));
    }

    @Test
    void b8BulkSaleBox() {
        BlockPos pos = place(new ItemStack(ModBlocks.BULK_SALE_BOX_ITEM.get()), new BlockPos(150, 64, 20));
        BulkSaleBoxBlockEntity box = (BulkSaleBoxBlockEntity) start.player.level().getBlockEntity(pos);
        assertEquals(start.player.getUUID(), box.owner());
        // The box holds 3 + 2 = 5 cards of two kinds.
        box.setItem(0, card("base1", 0, 3));
        box.setItem(1, card("sv8", 1, 2));
        BulkBoxScreen screen = assertInstanceOf(BulkBoxScreen.class, open(pos));
        BulkBoxMenu client = (BulkBoxMenu) start.client.player.containerMenu;
        // A new sale box starts at a price of 10, counted in cents.
        assertEquals(10, client.price());

        // +1$ twice, -10 once: 10 + 200 - 10 cents; the client strip shows it.
        press(screen, widget(screen, "+1$"));
        press(screen, widget(screen, "+1$"));
        press(screen, widget(screen, "-10"));
        // The sync brings the server's price to the client menu, which must show the same 200.
        start.sync();
        assertEquals(200, box.price());
        assertEquals(200, client.price());

        // Hoppers put cards in, and take none out.
        hopper(pos.above(), card("sv8", 1, 1));
        hopper(pos.below());
        start.tick(20);
        // One sv8 card from above joins slot 1, 2 → 3.
        assertEquals(3, box.getItem(1).getCount());
        // The hopper below stays empty of base1, since the sale box gives nothing out.
        assertEquals(0, countIn(pos.below(), card("base1", 0, 1)));
        start.player.level().removeBlock(pos.above(), false);
        start.player.level().setBlock(pos.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);

        // A customer sees each card at the box's price and takes one.
        Product tide = Product.ofCard(card("base1", 0, 1));
        // One product is listed for each distinct card, and each is priced at the box's single
        // price.
        assertEquals(2, box.products().size());
        assertEquals(200, box.priceFor(tide));
        // takeOne returns a single card and lowers that card's count from 3 to 2.
        ItemStack taken = box.takeOne(tide);
        assertTrue(ItemStack.isSameItemSameComponents(card("base1", 0, 1), taken));
        assertEquals(2, box.count(tide));

        strangerRefused(pos, "tcgpacks.store.shelf.not_owner");
        start.player.closeContainer();
        // Broken, the sale box drops its cards loose.
        start.breakBlock(pos);
        int loose = 0;
        // Every item entity near the block is discarded. Only those holding cards add to the
        // count: 2 base1 + 3 sv8 = 5.
        for (ItemEntity e : start.player.level().getEntitiesOfClass(ItemEntity.class, new AABB(pos).inflate(1), e -> true)) {
            if (BulkBoxBlockEntity.isCard(e.getItem())) loose += e.getItem().getCount();
            e.discard();
        }
        assertEquals(5, loose);
    }

    /**
     * countIn sums the hopper stacks that match like in both item and components, so count does
     * not matter for the match.
     */
    private int countIn(BlockPos hopper, ItemStack like) {
        HopperBlockEntity h = (HopperBlockEntity) start.player.level().getBlockEntity(hopper);
        int n = 0;
        for (int i = 0; i < h.getContainerSize(); i++) {
            if (ItemStack.isSameItemSameComponents(h.getItem(i), like)) n += h.getItem(i).getCount();
        }
        return n;
    }
}
