package com.obnerel.tcgpacks.bulkbox;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModItems;
import com.obnerel.tcgpacks.shop.Furnishing;
import com.obnerel.tcgpacks.shop.FurnishingPrices;
import com.obnerel.tcgpacks.store.SellerOffer;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The bulk box inside a real world: the slots, the scroll window,
 * breaking and placing, packing for sellers, and the shop entry.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class BulkBoxGameTests {

    private static final String TEMPLATE = "gametest_platform";
    /**
     * The box's position relative to the test template.
     */
    private static final BlockPos BOX = new BlockPos(8, 2, 6);

    private BulkBoxGameTests() {}

    private static void check(boolean condition, String message) {
        // Throwing this exception fails the running game test with the message.
        if (!condition) throw new GameTestAssertException(message);
    }

    private static ItemStack card(int number, int count) {
        CardData card = CardSets.card("base1", number);
        check(card != null, "no card base1 " + number);
        return CardItem.stack(card, Variant.UNLIMITED).copyWithCount(count);
    }

    private static BulkBoxBlockEntity place(GameTestHelper helper) {
        helper.setBlock(BOX, ModBlocks.BULK_BOX.get().defaultBlockState()
                .setValue(BulkBoxBlock.FACING, Direction.WEST));
        BulkBoxBlockEntity box =
                (BulkBoxBlockEntity) helper.getBlockEntity(BOX);
        check(box != null, "no bulk box block entity");
        return box;
    }

    /** Picks up and removes every item entity around the box --
        the drop from a break, or the stack you put down. */
    private static List<ItemStack> drops(GameTestHelper helper) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemEntity e : helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, new AABB(helper.absolutePos(BOX)).inflate(2.0))) {
            out.add(e.getItem().copy());
            // Removed so a later drops() call counts only new item entities.
            e.discard();
        }
        return out;
    }

    /**  216 slots, and both the box and the menu's slots take cards only. */
    @GameTest(template = TEMPLATE)
    public static void onlyCards(GameTestHelper helper) {
        BulkBoxBlockEntity box = place(helper);
        // 216 slots are 24 rows of 9.
        check(box.getContainerSize() == 216, "216 slots, within what minecraft:container holds");
        check(box.canPlaceItem(0, card(4, 1)), "a card goes in");
        check(!box.canPlaceItem(0, new ItemStack(Items.DIRT)), "dirt does not");
        check(!box.canPlaceItem(0, BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 1L)),
                "a booster does not");
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BulkBoxMenu menu = new BulkBoxMenu(1, player.getInventory(), box);
        check(menu.slots.get(0).mayPlace(card(4, 1))
                        && !menu.slots.get(0).mayPlace(new ItemStack(Items.DIRT)),
                "the menu's slots take cards only");
        helper.succeed();
    }

    /**  The menu is a scroll window onto the 216 slots; a click on a
        scrolled row must reach the matching slot of the box. */
    @GameTest(template = TEMPLATE)
    public static void scrollingShowsTheRightRows(GameTestHelper helper) {
        BulkBoxBlockEntity box = place(helper);
        box.setItem(0, card(1, 3));
        box.setItem(215, card(2, 5));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        BulkBoxMenu menu = new BulkBoxMenu(1, player.getInventory(), box);
        check(ItemStack.matches(menu.slots.get(0).getItem(), card(1, 3)), "row 0 at the top");
        // A button id is the top row shown. The view holds 6 rows (slots 0..53), so valid ids are
        // 0..18.
        check(!menu.clickMenuButton(player, -1) && !menu.clickMenuButton(player, 19),
                "no row outside the box");
        check(menu.clickMenuButton(player, 18) && menu.row() == 18,
                "scrolled to the end");
        // At row 18, screen slot 53 is box slot 18*9 + 53 = 215.
        check(ItemStack.matches(menu.slots.get(53).getItem(), card(2, 5)),
                "the last slot of the box is last on screen");
        check(menu.slots.get(0).getItem().isEmpty(), "row 0 is gone");
        menu.clicked(53, 0, ClickType.PICKUP, player);
        check(ItemStack.matches(menu.getCarried(), card(2, 5)) && box.getItem(215).isEmpty(),
                "a click takes the stack of that slot of the box");
        menu.clicked(3, 0, ClickType.PICKUP, player); // row 18, column 3
        // Screen slot 3 at row 18 is box slot 18*9 + 3 = 165.
        check(ItemStack.matches(box.getItem(18 * 9 + 3), card(2, 5))
                        && menu.getCarried().isEmpty(),
                "and puts it down where it was clicked");
        check(ItemStack.matches(box.getItem(0), card(1, 3)), "row 0 untouched");
        helper.succeed();
    }

    /**  Shift-click from the inventory finds the free slot even off
        screen, a full box takes nothing, dirt never moves, and a
        shift-click on the box moves the stack back out. */
    @GameTest(template = TEMPLATE)
    public static void shiftClickFillsTheWholeBox(GameTestHelper helper) {
        BulkBoxBlockEntity box = place(helper);
        // Every slot but 150 holds a stack of 64. Slot 150 is row 16, well below the 6 rows on
        // screen.
        for (int i = 0; i < 216; i++) if (i != 150) box.setItem(i, card(1 + (i % 60), 64));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.getInventory().setItem(0, card(70, 40));
        player.getInventory().setItem(1, new ItemStack(Items.DIRT, 5));
        BulkBoxMenu menu = new BulkBoxMenu(1, player.getInventory(), box);
        int hotbar0 = menu.slots.size() - 9; // the hotbar is the last nine slots
        menu.clicked(hotbar0, 0, ClickType.QUICK_MOVE, player);
        check(ItemStack.matches(box.getItem(150), card(70, 40))
                        && player.getInventory().getItem(0).isEmpty(),
                "the cards land in the free slot in row 16, off screen");
        menu.clicked(hotbar0 + 1, 0, ClickType.QUICK_MOVE, player);
        check(player.getInventory().getItem(1).getCount() == 5, "dirt stays in the inventory");
        player.getInventory().setItem(0, card(71, 10));
        menu.clicked(hotbar0, 0, ClickType.QUICK_MOVE, player);
        // Still 10, so nothing was taken from the stack.
        check(player.getInventory().getItem(0).getCount() == 10, "a full box takes nothing (and nothing is lost)");
        // And out again: shift-click on a slot of the box
        player.getInventory().setItem(0, ItemStack.EMPTY);
        menu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        check(box.getItem(0).isEmpty() && player.getInventory().countItem(ModItems.CARD.get()) == 64,
                "shift-click on the box moves the stack into the inventory");
        helper.succeed();
    }

    /**  Break a half-full box: only the box drops, no loose cards,
        and it carries the contents -- place it again and every
        slot is back where it was. */
    @GameTest(template = TEMPLATE)
    public static void breakingKeepsTheCards(GameTestHelper helper) {
        BulkBoxBlockEntity box = place(helper);
        box.setItem(5, card(4, 64));
        box.setItem(200, card(58, 17));
        helper.getLevel().destroyBlock(helper.absolutePos(BOX), true);

        List<ItemStack> drops = drops(helper);
        check(drops.size() == 1 && drops.get(0).is(ModBlocks.BULK_BOX_ITEM.get()),
                "only the box drops, no loose cards: " + drops);
        ItemStack item = drops.get(0);
        // 64 in slot 5 plus 17 in slot 200 gives 81.
        check(BulkBoxBlock.cards(item) == 81, "the item holds every card: " + BulkBoxBlock.cards(item));

        // Place it again: set the block, then apply the item's components
        BulkBoxBlockEntity again = place(helper);
        // place() sets a fresh block, then the item's components are applied the way placing the
        // item would.
        again.applyComponentsFromItemStack(item);
        check(ItemStack.matches(again.getItem(5), card(4, 64))
                        && ItemStack.matches(again.getItem(200), card(58, 17)),
                "placed again, every card is back in its slot");

        // And an empty one stacks with a new one
        again.setItem(5, ItemStack.EMPTY);
        again.setItem(200, ItemStack.EMPTY);
        helper.getLevel().destroyBlock(helper.absolutePos(BOX), true);
        List<ItemStack> empty = drops(helper);
        // An emptied box must carry the same components as a new one to stack with it.
        check(empty.size() == 1 && ItemStack.isSameItemSameComponents(empty.get(0),
                        new ItemStack(ModBlocks.BULK_BOX_ITEM.get())),
                "an empty box stacks with a new one: " + empty);
        helper.succeed();
    }

    /**  The seller side: many stacks are packed into boxes, in order,
        with every card inside, and a box is worth its cards (the box
        itself is nothing). */
    @GameTest(template = TEMPLATE)
    public static void sellersPackIntoBoxes(GameTestHelper helper) {
        List<ItemStack> cards = new ArrayList<>();
        // 300 stacks cycling through numbers 1..102 and counts 1..64.
        for (int i = 0; i < 300; i++) cards.add(card(1 + (i % 102), 1 + (i % 64)));
        List<ItemStack> boxes = BulkBoxBlock.pack(cards);
        // 216 stacks fill the first box and the remaining 84 go in the second.
        check(boxes.size() == 2, "300 stacks = 2 boxes: " + boxes.size());
        List<ItemStack> back = new ArrayList<>();
        boxes.forEach(b -> back.addAll(BulkBoxBlock.contents(b)));
        check(back.size() == cards.size(), "every stack inside");
        for (int i = 0; i < cards.size(); i++) {
            check(ItemStack.matches(back.get(i), cards.get(i)), "same order, same stacks at " + i);
        }

        long sum = 0;
        for (ItemStack c : BulkBoxBlock.contents(boxes.get(0))) {
            // A fixed date makes the worth independent of the day the test runs. Negative worths
            // count as 0, and each is multiplied by the stack's count.
            sum += Math.max(0L, SellerOffer.worth(LocalDate.of(2001, 6, 1), c)) * c.getCount();
        }
        check(sum > 0 && SellerOffer.worth(LocalDate.of(2001, 6, 1), boxes.get(0)) == sum,
                "a box is worth its cards, the box itself nothing");
        check(BulkBoxBlock.contents(new ItemStack(Items.CHEST)) == null, "a chest is no bulk box");
        helper.succeed();
    }

    /**  The bulk box is a free storage furnishing. */
    @GameTest(template = TEMPLATE)
    public static void freeAtTheDistributor(GameTestHelper helper) {
        Furnishing.Entry entry = Furnishing.byName("bulk_box");
        check(entry != null && entry.kind() == Furnishing.Kind.STORAGE, "under storage");
        check(FurnishingPrices.free(entry) && FurnishingPrices.priceCents(entry) == 0, "free");
        check(!FurnishingPrices.free(Furnishing.byName("card_box")), "the card box still costs");
        // A new box already carries the container component, like an emptied one.
        check(new ItemStack(ModBlocks.BULK_BOX_ITEM.get()).has(DataComponents.CONTAINER),
                "a new box carries the empty container");
        helper.succeed();
    }
}
