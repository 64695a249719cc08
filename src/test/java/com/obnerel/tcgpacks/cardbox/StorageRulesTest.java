/*
 * Tests the card box, storage cabinet, bulk sale box and bulk box packing against a game host
 * started by Start.boot. Most tests place a block entity at its own position in the player's
 * level, drive it through its insert, extract, query and save methods, and then remove the block.
 * The view query and bulk packing are checked as static functions on plain lists. After each test,
 * the config values the tests change are set back, and the player's open container, inventory and
 * received messages are cleared, so no test sees another's state.
 */
package com.obnerel.tcgpacks.cardbox;

import static com.obnerel.tcgpacks.binder.BinderJobsTest.card;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.bulkbox.BulkBoxBlock;
import com.obnerel.tcgpacks.bulkbox.BulkBoxMenu;
import com.obnerel.tcgpacks.bulkbox.BulkSaleBoxBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;

import host.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.items.IItemHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The rules the storage blocks rest on: room, refusals, draw order, the view's query and saves. */
class StorageRulesTest {
    private final Start start = Start.boot();

    @AfterEach
    void cleanUp() {
        // Puts back a box room of 100000, hopper extraction on and 216 cabinet stacks, because
        // tests lower or switch these off partway through.
        Config.CARD_BOX_CAPACITY.set(100000);
        Config.CARD_BOX_HOPPER_EXTRACT.set(true);
        Config.STORAGE_CABINET_STACKS.set(216);
        // The container is closed before the inventory is cleared, so no open menu is left holding
        // on to the player's stacks.
        start.player.closeContainer();
        start.player.getInventory().clearContent();
        start.player.clearReceivedMessages();
    }

    /**
     * Places the block with UPDATE_ALL and returns whatever block entity the level then holds
     * there. The cast is unchecked, so a wrong target type fails only where the caller assigns the
     * result.
     */
    @SuppressWarnings("unchecked")
    private <T> T block(Block block, BlockPos pos) {
        start.player.level().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return (T) start.player.level().getBlockEntity(pos);
    }

    /**
     * Makes a one-count card stack through BinderJobsTest.card and reduces it to the plain CardRef
     * that counts and draw order are compared by.
     */
    private static CardRef ref(String set, int index) {
        return Binder.plainCard(card(set, index, 1));
    }

    @Test
    void cardBoxTakesPlainCardsUpToItsRoom() {
        CardBoxBlockEntity box = block(ModBlocks.CARD_BOX.get(), new BlockPos(160, 64, 40));
        // The room is lowered after the box is placed, so insert must read the config value at
        // call time.
        Config.CARD_BOX_CAPACITY.set(5);
        ItemStack eight = card("base1", 1, 8);
        // Insert returns how many it took and shrinks the offered stack: 8 offered, 5 fit, so the
        // stack keeps 3.
        assertEquals(5, box.insert(eight));
        assertEquals(3, eight.getCount());
        assertEquals(0, box.insert(eight));
        // Automation is refused once full, and its stack is never touched.
        ItemStack more = card("sv8", 0, 2);
        // The automation handler returns the leftover, here all 2 cards, and leaves the offered
        // stack at its count of 2.
        assertEquals(2, box.inserter().insertItem(0, more, false).getCount());
        assertEquals(2, more.getCount());
        // A booster pack offered to the box is also reported as 0 taken.
        ItemStack other = BoosterPackItem.stack(CardSets.get("base1"), 1L);
        assertEquals(0, box.insert(other));

        // The player using cards on a full box is told so.
        start.player.getInventory().setItem(0, eight);
        start.player.getInventory().selected = 0;
        start.player.setPos(160.5, 64, 42.5);
        start.useItemOn(box.getBlockPos(), Direction.NORTH);
        // Messages read as their translation key followed by bracketed arguments, so matching the
        // key as a prefix is enough.
        assertTrue(start.player.getReceivedMessages().stream()
                .anyMatch(m -> m.getString().startsWith("tcgpacks.card_box.full")));
        start.player.level().removeBlock(box.getBlockPos(), false);
    }

    @Test
    void drawerHandsOutInBoxOrderOnlyWhileAllowed() {
        CardBoxBlockEntity box = block(ModBlocks.CARD_BOX.get(), new BlockPos(162, 64, 40));
        // Cards go in as sv8 first, then base1 #3, then base1 #1. The draws below come out in box
        // order instead: base1 #1, then base1 #3, then sv8.
        box.insert(card("sv8", 2, 70));
        box.insert(card("base1", 3, 1));
        box.insert(card("base1", 1, 2));
        IItemHandler drawer = box.drawer();
        assertEquals(ref("base1", 1), Binder.plainCard(drawer.extractItem(0, 5, false)));
        assertEquals(ref("base1", 3), Binder.plainCard(drawer.extractItem(0, 1, false)));
        // At most a stack at a time; the insert slot passes cards on.
        assertEquals(64, drawer.extractItem(0, 100, false).getCount());
        // Slot 1 is the insert side, so one card goes back in: 70 − 64 + 1 leaves 7.
        assertTrue(drawer.insertItem(1, card("sv8", 2, 1), false).isEmpty());
        assertEquals(7, box.total());
        Config.CARD_BOX_HOPPER_EXTRACT.set(false);
        // Once hopper extraction is switched off in the config, the drawer hands out nothing.
        assertTrue(drawer.extractItem(0, 1, false).isEmpty());

        // The counts survive a save and load.
        var saved = box.saveWithoutMetadata(start.player.level().registryAccess());
        CardBoxBlockEntity copy = block(ModBlocks.CARD_BOX.get(), new BlockPos(163, 64, 40));
        // The saved tag is loaded into a second box at another position, which shows the counts
        // come from the save and not from live state.
        copy.loadWithComponents(saved, start.player.level().registryAccess());
        assertEquals(7, copy.count(ref("sv8", 2)));
        start.player.level().removeBlock(box.getBlockPos(), false);
        start.player.level().removeBlock(copy.getBlockPos(), false);
    }

    @Test
    void viewQueriesNarrowAndSort() {
        List<CardBoxContents.Entry> entries = List.of(
                new CardBoxContents.Entry(ref("base1", 0), 4),
                new CardBoxContents.Entry(ref("base1", 1), 9),
                new CardBoxContents.Entry(ref("sv8", 1), 4));
        // A card function that returns 0 for every card, so nothing in these queries depends on
        // its value.
        var none = (java.util.function.ToLongFunction<CardRef>) r -> 0;
        // The card number is read from the ref itself, so the query text matches whatever number
        // base1 card 1 carries.
        int second = ref("base1", 1).number();
        // A "#number" text together with the base1 set filter leaves only the base1 card 1 entry.
        var byNumber = new CardBoxView.Query("#" + second, "base1", null, null, false, CardBoxView.Sort.SET, false);
        assertEquals(List.of(entries.get(1)), CardBoxView.apply(entries, byNumber, none));
        // With no set filter, the text "number/11" still matches only the base1 entry and not
        // sv8's card.
        var ofSet = new CardBoxView.Query(second + "/11", null, null, null, false, CardBoxView.Sort.SET, false);
        assertEquals(List.of(entries.get(1)), CardBoxView.apply(entries, ofSet, none));
        // Most first; equal counts keep box order.
        var byCount = new CardBoxView.Query("", null, null, null, false, CardBoxView.Sort.COUNT, true);
        assertEquals(List.of(entries.get(1), entries.get(0), entries.get(2)), CardBoxView.apply(entries, byCount, none));
        var foil = new CardBoxView.Query("", null, null, null, true, CardBoxView.Sort.SET, false);
        // The loop passes vacuously if no entry is foil, so it only proves that no non-foil entry
        // gets through.
        for (var e : CardBoxView.apply(entries, foil, none)) assertTrue(CardBoxView.foil(e.card()));
    }

    @Test
    void cabinetCountsStacksAndHandsOutTheNewestFirst() {
        StorageCabinetBlockEntity cabinet = block(ModBlocks.STORAGE_CABINET.get(), new BlockPos(164, 64, 40));
        // With room for two stacks, an offer of 2 × max + 1 fills both and leaves one pack in the
        // offered stack.
        Config.STORAGE_CABINET_STACKS.set(2);
        ItemStack packs = BoosterPackItem.stack(CardSets.get("base1"), 1L);
        int max = packs.getMaxStackSize();
        ItemStack many = packs.copyWithCount(max * 2 + 1);
        assertEquals(max * 2, cabinet.insert(many));
        assertEquals(1, many.getCount());
        assertEquals(2, cabinet.used());
        // Another seed is the same kind but not the same stack: no slot is left for it.
        assertEquals(0, cabinet.insert(BoosterPackItem.stack(CardSets.get("base1"), 9L)));
        assertFalse(StorageCabinetContents.accepts(card("base1", 0, 1)));
        var kind = StorageCabinetContents.Kind.of(packs);
        // Taking one pack leaves peek reporting max − 1. The draw comes from the stack peek shows,
        // and used stays 2 because that stack is not emptied.
        assertEquals(1, cabinet.take(kind, 1).getCount());
        assertEquals(max - 1, cabinet.peek(kind).getCount());
        assertEquals(2, cabinet.used());
        start.player.level().removeBlock(cabinet.getBlockPos(), false);
    }

    @Test
    void saleBoxPriceAndOwnerRules() {
        BulkSaleBoxBlockEntity box = block(ModBlocks.BULK_SALE_BOX.get(), new BlockPos(166, 64, 40));
        // Prices are bounded: 0 is raised to 1, and 1_000_000 is capped at BulkBoxMenu.MAX_PRICE.
        box.setPrice(0);
        assertEquals(1, box.price());
        box.setPrice(1_000_000);
        assertEquals(BulkBoxMenu.MAX_PRICE, box.price());
        // The price is kept in the save.
        BulkSaleBoxBlockEntity copy = block(ModBlocks.BULK_SALE_BOX.get(), new BlockPos(167, 64, 40));
        copy.loadWithComponents(box.saveWithoutMetadata(start.player.level().registryAccess()),
                start.player.level().registryAccess());
        assertEquals(BulkBoxMenu.MAX_PRICE, copy.price());
        start.player.level().removeBlock(copy.getBlockPos(), false);
        // A random UUID owns the box, so the player is not the owner. The player also stands close
        // to the box, and the menu, the bottom face and the insert check all refuse.
        box.setOwner(UUID.randomUUID());
        start.player.setPos(166.5, 64, 42.5);
        assertFalse(new BulkBoxMenu(1, start.player.getInventory(), box, box).stillValid(start.player));
        assertFalse(box.canTakeItemThroughFace(0, card("base1", 0, 1), Direction.DOWN));
        assertFalse(box.accepts(BoosterPackItem.stack(CardSets.get("base1"), 1L)));
        start.player.level().removeBlock(box.getBlockPos(), false);
    }

    @Test
    void bulkBoxesPackTwoHundredSixteenStacksEach() {
        List<ItemStack> stacks = new ArrayList<>();
        // 217 one-card stacks, cycling through base1 indexes 0 to 10.
        for (int i = 0; i < 217; i++) stacks.add(card("base1", i % 11, 1));
        List<ItemStack> boxes = BulkBoxBlock.pack(stacks);
        // One box holds 216 stacks, so the 217th stack starts a second box with a single entry.
        assertEquals(2, boxes.size());
        assertEquals(216, BulkBoxBlock.cards(boxes.get(0)));
        assertEquals(1, BulkBoxBlock.contents(boxes.get(1)).size());
        // A card stack is no bulk box, so contents answers null rather than an empty list.
        assertNull(BulkBoxBlock.contents(card("base1", 0, 1)));
    }
}
