/*
 * Runs game tests against the card box block, its block entity, its menu and its list view. Most
 * tests place a fresh box at one fixed spot through place. They fill it with stacks built by ref
 * and cards, then drive it directly, through a mock player's menu, through item-handler
 * capabilities or through real hoppers. Counting helpers such as everything, inInventory and drops
 * gather cards from every place they can sit, so totals can be compared before and after.
 * filtersAndSorting places no block and works only on entry lists and a price function.
 */
package com.obnerel.tcgpacks.cardbox;

import com.mojang.serialization.JsonOps;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Game tests for the card box: storing and taking cards through the menu, the hopper
 * doors, capacity, breaking, saving and loading, the client copy, ownership and the
 * filters and sorting of the list.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class CardBoxGameTests {

    private static final String TEMPLATE = "gametest_platform";

    /**
     * Position of the box relative to the test structure. Helper calls such as setBlock and
     * getBlockEntity take it as is, while level calls need helper.absolutePos(BOX). The hopper
     * tests use BOX.above() and BOX.below(), and savesAndLoads puts a second box at BOX.east().
     */
    private static final BlockPos BOX = new BlockPos(8, 2, 6);

    /**
     * Never instantiated; the class only holds static test methods and helpers.
     */
    private CardBoxGameTests() {
    }

    /**
     * Assertion used by every test and helper: a false condition throws GameTestAssertException,
     * which the framework reports as a failed test with this message.
     */
    private static void check(boolean ok, String message) {
        if (!ok) {
            throw new GameTestAssertException(message);
        }
    }

    /** A card by set and number in the given print; fails the test if it does not exist. */
    private static CardRef ref(String set, int number, Variant variant) {
        // The null check comes before has is called, so an unknown set or number fails with a
        // readable message rather than an exception inside has.
        CardData card = CardSets.card(set, number);
        check(card != null, "no card " + set + " " + number);
        check(card.has(variant), set + " " + number + " has no " + variant);
        return CardRef.of(card, variant);
    }

    private static ItemStack cards(CardRef ref, int count) {
        // Builds test stacks with the box's own factory, so they match the card stacks it hands
        // out. Counts above a normal stack are passed through: storeAndTake inserts 150 at once,
        // and capacityIsTheLimit inserts 99 990 in a single stack.
        return CardBoxBlockEntity.cardStack(ref, count);
    }

    /** Places a card box facing west and returns its block entity. */
    private static CardBoxBlockEntity place(GameTestHelper helper) {
        // The front is fixed to the west so that every run sees the same orientation. This matters
        // for the side checks in hopperPutsCardsIn and the DOWN handler in drawingFromBelow.
        helper.setBlock(BOX, ModBlocks.CARD_BOX.get().defaultBlockState()
                .setValue(CardBoxBlock.FACING, Direction.WEST));
        // The cast assumes the card box block always creates a CardBoxBlockEntity; the null check
        // catches a block that made none.
        CardBoxBlockEntity box = (CardBoxBlockEntity) helper.getBlockEntity(BOX);
        check(box != null, "no card box block entity");
        return box;
    }

    private static CardBoxMenu open(GameTestHelper helper, CardBoxBlockEntity box, Player player) {
        // Puts the player just beside the box: half a block in, one block up and 1.5 blocks along
        // z from the box's corner. This is close enough for stillValid to accept the player.
        BlockPos at = helper.absolutePos(BOX);
        player.setPos(at.getX() + 0.5D, at.getY() + 1.0D, at.getZ() + 1.5D);
        // Only the owner may manage an owned box, so the player becomes the owner.
        box.setOwner(player.getUUID());
        // Container id 1 is arbitrary, and onlyTheOwnerManages uses 2 for a second menu. Setting
        // containerMenu gives the player this menu as their open one, as when a real player opens
        // the box.
        CardBoxMenu menu = new CardBoxMenu(1, player.getInventory(), box);
        player.containerMenu = menu;
        check(menu.stillValid(player), "the owner next to the box may use it");
        return menu;
    }

    /** Every card: in the inventory, the offhand, on the cursor and in the box. */
    private static Map<CardRef, Integer> everything(Player player, CardBoxMenu menu, CardBoxBlockEntity box) {
        // Maps each card ref to its total count across the main inventory, the offhand, the cursor
        // and the box. Armor slots are not included. Counts of the same ref are summed, so 20 in
        // one slot and 15 in another give 35. randomUseNeverLosesCards compares this map after
        // every step with the map taken before the first step.
        Map<CardRef, Integer> out = new HashMap<>();
        List<ItemStack> stacks = new ArrayList<>(player.getInventory().items);
        stacks.addAll(player.getInventory().offhand);
        stacks.add(menu.getCarried());
        for (ItemStack s : stacks) {
            CardRef r = CardItem.refOf(s);
            // A null ref marks a stack that is not a card, such as stone. Empty stacks, including
            // an empty cursor, are skipped even if refOf returns a ref for them.
            if (r != null && !s.isEmpty()) {
                out.merge(r, s.getCount(), Integer::sum);
            }
        }
        // Box entries are per card and print, and are added onto whatever the player holds of the
        // same ref.
        for (CardBoxContents.Entry e : box.contents().entries()) {
            out.merge(e.card(), e.count(), Integer::sum);
        }
        return out;
    }

    /**
     * Counts one ref in the 36 main slots only; the offhand and the cursor are ignored. No null
     * check is needed, because ref.equals(null) is false for stacks that are not cards.
     */
    private static int inInventory(Player player, CardRef ref) {
        int n = 0;
        for (ItemStack s : player.getInventory().items) {
            if (ref.equals(CardItem.refOf(s))) {
                n += s.getCount();
            }
        }
        return n;
    }

    /**
     * Covers the whole store and take cycle: direct inserts, rejected stacks, take one and take a
     * stack, store all, a full inventory, Shift-click from the inventory and cards on the cursor.
     * All of it runs against one box and one survival player.
     */
    @GameTest(template = TEMPLATE)
    public static void storeAndTake(GameTestHelper helper) {
        CardBoxBlockEntity box = place(helper);
        CardRef charizard = ref("base1", 4, Variant.UNLIMITED);
        CardRef charizard1st = ref("base1", 4, Variant.FIRST_EDITION);
        CardRef pikachu = ref("base1", 58, Variant.UNLIMITED);

        // Storing: more than a stack at once, and another print of the same card.
        check(box.insert(cards(charizard, 150)) == 150, "150 go in at once");
        // Kept in a variable to show that insert shrinks the stack it is given by what it takes,
        // and returns that number: 3 taken leaves first empty.
        ItemStack first = cards(charizard1st, 3);
        check(box.insert(first) == 3 && first.isEmpty(), "the stack is used up");
        // Unlimited and 1st Edition of the same card are separate lines, so 150 + 3 gives a total
        // of 153 and a distinct count of 2.
        check(box.count(charizard) == 150 && box.count(charizard1st) == 3
                && box.total() == 153 && box.distinct() == 2, "counted per card and print");

        // A renamed card, a booster and stone stay out.
        ItemStack renamed = cards(pikachu, 2);
        // A custom name is enough to make an otherwise plain card stack unacceptable to the box.
        renamed.set(DataComponents.CUSTOM_NAME, Component.literal("Sparky"));
        // A rejected stack is left untouched: insert returns 0 and the count stays 2.
        check(box.insert(renamed) == 0 && renamed.getCount() == 2, "a renamed card stays out");
        // The seeded random source makes the booster's contents the same on every run.
        check(box.insert(BoosterPackItem.stack(CardSets.get("base1"), RandomSource.create(1L))) == 0,
                "no boosters");
        check(box.insert(new ItemStack(Items.STONE, 5)) == 0, "no stone");

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        CardBoxMenu menu = open(helper, box, player);

        // Taking out: one with a click, 64 with Shift.
        menu.handle(player, CardBoxMenu.Action.TAKE_ONE, charizard);
        // 150 − 1 leaves 149 in the box and 1 in the inventory.
        check(box.count(charizard) == 149 && inInventory(player, charizard) == 1, "a click takes one");
        menu.handle(player, CardBoxMenu.Action.TAKE_STACK, charizard);
        // 149 − 64 leaves 85 in the box, and the inventory holds 1 + 64 = 65.
        check(box.count(charizard) == 85 && inInventory(player, charizard) == 65, "Shift takes 64");
        // The last of a print removes its line.
        menu.handle(player, CardBoxMenu.Action.TAKE_STACK, charizard1st);
        // Only 3 of the 1st Edition are stored, so a Shift-take gives 3, the line disappears and
        // distinct drops from 2 to 1.
        check(box.count(charizard1st) == 0 && box.distinct() == 1
                && inInventory(player, charizard1st) == 3, "Shift takes what is left: 3");

        // STORE_ALL takes no card argument, so null is passed. Afterwards 85 + 65 + 3 gives 153
        // again.
        menu.handle(player, CardBoxMenu.Action.STORE_ALL, null);
        check(inInventory(player, charizard) == 0 && inInventory(player, charizard1st) == 0
                && box.total() == 153, "store all puts every card back");

        // Full inventory: nothing is taken and nothing is lost.
        for (int i = 0; i < 36; i++) {
            // 36 is the main inventory: 9 hotbar slots plus 27 others. Full stacks of stone leave
            // no slot that can take a card.
            player.getInventory().items.set(i, new ItemStack(Items.STONE, 64));
        }
        menu.handle(player, CardBoxMenu.Action.TAKE_ONE, charizard);
        // A take that cannot be placed must leave the box total at 153; the card is not dropped or
        // destroyed.
        check(box.total() == 153, "a full inventory takes nothing, and nothing is lost");

        // Slot 0 gets 5 plain cards and slot 9 the renamed stack of 2; every other slot still
        // holds stone.
        player.getInventory().items.set(0, cards(pikachu, 5));
        player.getInventory().items.set(9, renamed);
        menu.handle(player, CardBoxMenu.Action.STORE_ALL, null);
        // Only the 5 plain cards move, so box.count(pikachu) goes from 0 to 5.
        check(box.count(pikachu) == 5 && player.getInventory().items.get(0).isEmpty(),
                "store all takes the plain cards");
        check(player.getInventory().items.get(9).getCount() == 2
                && player.getInventory().items.get(1).is(Items.STONE),
                "and leaves the renamed card and the stone");

        // Shift-click from the inventory stores plain cards; the renamed card stays out.
        player.getInventory().items.set(10, cards(pikachu, 7));
        // Menu slot 1 is expected to show inventory slot 10, where the 7 cards were put.
        // Quick-moving it stores them: 5 + 7 = 12.
        menu.quickMoveStack(player, 1);
        check(player.getInventory().items.get(10).isEmpty() && box.count(pikachu) == 12,
                "Shift-click in the inventory stores");
        // Menu slot 0 is expected to show inventory slot 9, the renamed stack. A quick move may
        // shift it to another inventory slot, so the loop below counts renamed cards over the
        // whole inventory instead of looking at slot 9.
        menu.quickMoveStack(player, 0);
        int renamedLeft = 0;
        for (ItemStack s : player.getInventory().items) {
            if (s.has(DataComponents.CUSTOM_NAME) && CardItem.refOf(s) != null) {
                renamedLeft += s.getCount();
            }
        }
        check(renamedLeft == 2 && box.count(pikachu) == 12, "the renamed card stays out of the box");

        // Cards on the cursor go in as well.
        menu.setCarried(cards(pikachu, 4));
        // The cursor's 4 cards join the box, 12 + 4 = 16, and the cursor ends empty.
        menu.handle(player, CardBoxMenu.Action.INSERT_CARRIED, null);
        check(menu.getCarried().isEmpty() && box.count(pikachu) == 16, "cards on the cursor go in");
        helper.succeed();
    }

    /**
     * Checks that creative mode does not create cards: a take gives only what fits into the
     * inventory, and the rest stays in the box.
     */
    @GameTest(template = TEMPLATE)
    public static void creativeTakesOnlyWhatFits(GameTestHelper helper) {
        // In creative too, only what fits in the inventory is taken out.
        CardBoxBlockEntity box = place(helper);
        CardRef card = ref("base1", 4, Variant.UNLIMITED);
        box.insert(cards(card, 100));
        Player player = helper.makeMockPlayer(GameType.CREATIVE);
        CardBoxMenu menu = open(helper, box, player);
        for (int i = 0; i < 36; i++) {
            player.getInventory().items.set(i, new ItemStack(Items.STONE, 64));
        }
        // 60 of the same card leave room for 4 more.
        player.getInventory().items.set(5, cards(card, 60));
        // A stack take would give 64, but slot 5 holds 60 and can only grow to 64, so 4 move. The
        // box goes from 100 to 96.
        menu.handle(player, CardBoxMenu.Action.TAKE_STACK, card);
        check(inInventory(player, card) == 64 && box.count(card) == 96,
                "only the 4 that fit: " + box.count(card));
        // Now full: nothing leaves, nothing is lost.
        menu.handle(player, CardBoxMenu.Action.TAKE_STACK, card);
        // With slot 5 at 64 and the rest stone, a second take changes nothing.
        check(inInventory(player, card) == 64 && box.count(card) == 96, "then nothing");
        helper.succeed();
    }

    /**
     * Fuzz test of the menu: 600 random actions over four kinds of card plus stone. After each
     * action it checks that per-card totals over player, cursor and box are unchanged, and that
     * the box's running total matches its contents.
     */
    @GameTest(template = TEMPLATE)
    public static void randomUseNeverLosesCards(GameTestHelper helper) {
        // Random actions only move cards around; the number of every card never changes.
        CardBoxBlockEntity box = place(helper);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        CardBoxMenu menu = open(helper, box, player);
        List<CardRef> kinds = List.of(ref("base1", 4, Variant.UNLIMITED),
                ref("base1", 4, Variant.FIRST_EDITION),
                ref("base1", 58, Variant.UNLIMITED),
                ref("base2", 1, Variant.UNLIMITED));
        for (int i = 0; i < kinds.size(); i++) {
            // Counts 20, 35, 50 and 65 for i = 0 to 3. add fills free slots, so the 65 is split
            // into two stacks.
            player.getInventory().add(cards(kinds.get(i), 20 + i * 15));
        }
        // 300 of the first kind in the box make its total 320 and give the take actions something
        // to draw on.
        box.insert(cards(kinds.get(0), 300));
        // Stone gives the random clicks stacks that are not cards to move around.
        player.getInventory().add(new ItemStack(Items.STONE, 20));
        // Baseline for every later step; each step's map must equal it exactly.
        Map<CardRef, Integer> total = everything(player, menu, box);

        // Fixed seed, so a failing step is reproduced on every run, and the message names the step
        // and the action.
        RandomSource random = RandomSource.create(7L);
        for (int n = 0; n < 600; n++) {
            // Values 0 and 1 take one or a stack, 2 stores all, 3 inserts the cursor, and 4 to 6
            // click a random menu slot.
            int what = random.nextInt(7);
            String did;
            switch (what) {
                case 0, 1 -> {
                    CardRef card = kinds.get(random.nextInt(kinds.size()));
                    menu.handle(player, what == 0 ? CardBoxMenu.Action.TAKE_ONE
                            : CardBoxMenu.Action.TAKE_STACK, card);
                    did = "take " + what;
                }
                case 2 -> {
                    menu.handle(player, CardBoxMenu.Action.STORE_ALL, null);
                    did = "store all";
                }
                case 3 -> {
                    menu.handle(player, CardBoxMenu.Action.INSERT_CARRIED, null);
                    did = "insert carried";
                }
                default -> {
                    // A pickup, quick move or hotbar swap on a random slot of the menu.
                    ClickType type = what == 4 ? ClickType.PICKUP
                            : what == 5 ? ClickType.QUICK_MOVE : ClickType.SWAP;
                    int slot = random.nextInt(menu.slots.size());
                    // For SWAP the button is a hotbar index from 0 to 8; for the other click types
                    // it is 0 or 1, the left or right mouse button.
                    menu.clicked(slot, type == ClickType.SWAP ? random.nextInt(9) : random.nextInt(2),
                            type, player);
                    did = type + " on " + slot;
                }
            }
            Map<CardRef, Integer> now = everything(player, menu, box);
            check(now.equals(total),
                    "step " + n + " (" + did + ") changed the cards: " + total + " -> " + now);
            // The box's own running total matches its contents after each step.
            check(box.total() == box.contents().total(), "the box's own count is right");
        }
        helper.succeed();
    }

    /**
     * Checks the capacity limit both through direct insert and through the inserter capability,
     * including a simulated insert and extraction attempts that must give nothing.
     */
    @GameTest(template = TEMPLATE)
    public static void capacityIsTheLimit(GameTestHelper helper) {
        CardBoxBlockEntity box = place(helper);
        long capacity = CardBoxBlockEntity.capacity();
        // Ties the test to the default setting of 100 000; a changed config default fails here
        // first.
        check(capacity == 100_000L, "default capacity 100 000, is " + capacity);
        CardRef common = ref("base1", 58, Variant.UNLIMITED);
        // 100 000 − 10 = 99 990 go in as one stack. The int cast cannot overflow at this size.
        check(box.insert(cards(common, (int) capacity - 10)) == capacity - 10, "fills up to 10 below");
        ItemStack more = cards(ref("base1", 4, Variant.UNLIMITED), 64);
        // Only what fits goes in.
        check(box.insert(more) == 10 && more.getCount() == 54, "only 10 more fit");
        // 99 990 + 10 reaches capacity exactly, so room() is 0.
        check(box.total() == capacity && box.room() == 0, "full");
        // more still holds 54 and is refused whole.
        check(box.insert(more) == 0 && more.getCount() == 54, "full takes nothing");
        IItemHandler handler = box.inserter();
        // insertItem returns the remainder; a remainder that matches the input means nothing was
        // taken.
        check(ItemStack.matches(handler.insertItem(0, more, false), more), "the capability takes nothing either");
        // Taking cards out makes room again.
        box.remove(common, 5);
        // Removing 5 frees room for 5. The copy keeps more intact across both calls, and a
        // simulated insert of 54 leaves 49 without changing the total.
        ItemStack rest = handler.insertItem(0, more.copy(), true);
        check(rest.getCount() == 49 && box.total() == capacity - 5, "simulated: 5 would go in, nothing changed");
        // The real insert takes the same 5, bringing the box back to capacity.
        rest = handler.insertItem(0, more.copy(), false);
        check(rest.getCount() == 49 && box.total() == capacity, "the capability fills the 5");
        // The inserter never gives anything out.
        check(handler.extractItem(0, 64, false).isEmpty() && handler.getStackInSlot(0).isEmpty(),
                "nothing comes out");
        helper.succeed();
    }

    /**
     * The timeout of 300 ticks gives the hopper time to push its 5 cards in.
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 300)
    public static void hopperPutsCardsIn(GameTestHelper helper) {
        CardBoxBlockEntity box = place(helper);
        CardRef card = ref("base1", 4, Variant.UNLIMITED);
        CardRef pikachu = ref("base1", 58, Variant.UNLIMITED);
        // 20 cards already in the box show whether anything leaks out through a side.
        box.insert(cards(pikachu, 20));
        BlockPos above = BOX.above();
        // A hopper facing down pushes into the block below it, here the box's top.
        helper.setBlock(above, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.DOWN));
        HopperBlockEntity top = (HopperBlockEntity) helper.getBlockEntity(above);
        top.setItem(0, cards(card, 5));
        // A booster is not a card and must stay in the hopper.
        top.setItem(1, BoosterPackItem.stack(CardSets.get("base1"), RandomSource.create(3L)));

        // From the top and the sides nothing can be drawn out.
        BlockPos at = helper.absolutePos(BOX);
        for (Direction side : List.of(Direction.UP, Direction.NORTH, Direction.SOUTH,
                Direction.EAST, Direction.WEST)) {
            // The four horizontal faces and the top are checked here; the bottom, which does give
            // cards out, is covered by drawingFromBelow.
            IItemHandler cap = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, at, side);
            check(cap != null, "the box has an item handler on " + side);
            // Every slot each face offers must show nothing and give nothing.
            for (int slot = 0; slot < cap.getSlots(); slot++) {
                check(cap.getStackInSlot(slot).isEmpty() && cap.extractItem(slot, 64, false).isEmpty(),
                        side + " gives nothing out");
            }
        }
        check(box.count(pikachu) == 20, "nothing left the box through the sides");

        // succeedWhen reruns the lambda each tick until no check throws or the timeout ends, so a
        // failed check here just means not yet.
        helper.succeedWhen(() -> {
            check(box.count(card) == 5, "cards from the hopper: " + box.count(card));
            check(!top.getItem(1).isEmpty(), "the booster stays in the hopper");
            check(box.count(pikachu) == 20, "the sides draw nothing");
        });
    }

    /**
     * The longer timeout of 600 ticks lets both hoppers move all 24 cards (4 + 12 + 2 + 3, plus 3
     * from the top hopper).
     */
    @GameTest(template = TEMPLATE, timeoutTicks = 600)
    public static void hopperBelowDrawsEverything(GameTestHelper helper) {
        // A hopper below empties the whole box, including what a hopper above puts in.
        CardBoxBlockEntity box = place(helper);
        // Inserted out of order: next() still returns the first in set/number/print order.
        CardRef first = ref("base1", 4, Variant.FIRST_EDITION);
        CardRef second = ref("base1", 4, Variant.UNLIMITED);
        CardRef third = ref("base1", 58, Variant.UNLIMITED);
        CardRef fourth = ref("base2", 1, Variant.UNLIMITED);
        // The cards go in in reverse of their sorted order, so next() cannot simply return the
        // first card inserted.
        box.insert(cards(fourth, 4));
        box.insert(cards(third, 12));
        box.insert(cards(first, 2));
        box.insert(cards(second, 3));
        // next() is the card that would be drawn first. base1 4 in 1st Edition comes before its
        // Unlimited print.
        check(first.equals(box.next()), "the first card in order comes first: " + box.next());

        BlockPos above = BOX.above();
        BlockPos below = BOX.below();
        helper.setBlock(above, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.DOWN));
        HopperBlockEntity top = (HopperBlockEntity) helper.getBlockEntity(above);
        top.setItem(0, cards(third, 3));
        // The lower hopper also faces down and pulls from the box above it.
        helper.setBlock(below, Blocks.HOPPER.defaultBlockState()
                .setValue(HopperBlock.FACING, Direction.DOWN));
        HopperBlockEntity bottom = (HopperBlockEntity) helper.getBlockEntity(below);

        helper.succeedWhen(() -> {
            // An empty top hopper shows that its 3 cards passed into the box and on out.
            check(box.isEmpty() && top.isEmpty(),
                    "still in the box: " + box.total() + ", on top: " + top.getItem(0).getCount());
            List<CardRef> order = new ArrayList<>();
            Map<CardRef, Integer> drawn = new HashMap<>();
            for (int i = 0; i < bottom.getContainerSize(); i++) {
                ItemStack s = bottom.getItem(i);
                if (!s.isEmpty()) {
                    // Every stack that comes out must be a plain card, the same kind the box
                    // accepts.
                    check(CardBoxBlockEntity.plainCard(s) != null, "plain cards come out: " + s);
                    order.add(CardItem.refOf(s));
                    drawn.merge(CardItem.refOf(s), s.getCount(), Integer::sum);
                }
            }
            // Nothing is lost or doubled on the way through. third is 12 stored plus 3 from the
            // top hopper, which gives 15.
            check(drawn.equals(Map.of(first, 2, second, 3, third, 15, fourth, 4)),
                    "exactly what went in: " + drawn);
            // The lower hopper fills its slots in arrival order, so its first two slots show the
            // first two cards drawn.
            check(order.subList(0, 2).equals(List.of(first, second)),
                    "drawn in set/number/print order: " + order);
        });
    }

    /**
     * Covers the downward item handler in detail: what each slot shows, simulated and real
     * extraction, the sync sent to an open menu, inserting through each slot, and the config
     * switch that turns extraction off.
     */
    @GameTest(template = TEMPLATE)
    public static void drawingFromBelow(GameTestHelper helper) {
        CardBoxBlockEntity box = place(helper);
        CardRef charizard = ref("base1", 4, Variant.UNLIMITED);
        CardRef pikachu = ref("base1", 58, Variant.UNLIMITED);
        box.insert(cards(pikachu, 100));
        // base1 4 sorts before base1 58, so 70 charizard come out before the 100 pikachu.
        box.insert(cards(charizard, 70));

        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        CardBoxMenu menu = open(helper, box, player);
        // takeSync drains what is pending. Draining the full list from opening here means later
        // calls show only what the extractions cause.
        check(menu.takeSync() != null, "the whole list on opening");
        IItemHandler below = helper.getLevel().getCapability(Capabilities.ItemHandler.BLOCK,
                helper.absolutePos(BOX), Direction.DOWN);
        // Two slots from below: slot 0 gives cards out, slot 1 takes cards in.
        check(below != null && below.getSlots() == 2, "two slots from below");
        // Slot 0 shows the next card in order, at most 64; slot 1 only takes cards in.
        check(ItemStack.matches(below.getStackInSlot(0), cards(charizard, 64)),
                "slot 0 shows the next card, 64 at most: " + below.getStackInSlot(0));
        check(below.getStackInSlot(1).isEmpty(), "slot 1 is the empty insert slot");

        // Simulating changes nothing and sends nothing to the open menu.
        ItemStack sim = below.extractItem(0, 64, true);
        check(ItemStack.matches(sim, cards(charizard, 64)) && box.count(charizard) == 70
                && box.total() == 170, "simulated: 64 would come out, nothing changed");
        // A null result means no update is pending for the menu.
        check(menu.takeSync() == null, "simulating sends nothing");
        check(ItemStack.matches(below.extractItem(0, 1, true), cards(charizard, 1)),
                "simulated single card");

        // Slot 1 gives nothing, and a request for 0 cards from slot 0 gives nothing either.
        check(below.extractItem(1, 64, false).isEmpty() && below.extractItem(0, 0, false).isEmpty(),
                "slot 1 and 0 cards give nothing");

        // A real extraction sends the new count to the open menu.
        check(ItemStack.matches(below.extractItem(0, 1, false), cards(charizard, 1))
                && box.count(charizard) == 69, "one card out");
        // One card out leaves 69, and the open menu gets a partial update holding just that count.
        CardBoxPayloads.Sync delta = menu.takeSync();
        check(delta != null && !delta.full()
                && delta.entries().size() == 1 && delta.entries().get(0).count() == 69,
                "the open menu gets the new count: " + delta);
        // Evaluated left to right: 69 gives 64, then the last 5.
        check(below.extractItem(0, 64, false).getCount() == 64 && below.extractItem(0, 64, false).getCount() == 5,
                "then 64 and the last 5");
        // With charizard gone, slot 0 moves on to the next card in order and shows 64 of the 100
        // pikachu.
        check(box.count(charizard) == 0 && ItemStack.matches(below.getStackInSlot(0), cards(pikachu, 64)),
                "then the next card");
        // The last one out is sent as a count of 0.
        CardBoxPayloads.Sync gone = menu.takeSync();
        // The sync is searched for the charizard entry with count 0 rather than checked by size.
        check(gone != null && gone.entries().stream()
                .anyMatch(e -> e.card().equals(charizard) && e.count() == 0),
                "the menu hears the card is gone: " + gone);

        // Slot 0 refuses inserts, so the whole 3 come back.
        check(below.insertItem(0, cards(charizard, 3), false).getCount() == 3,
                "slot 0 takes nothing in");
        // Slot 1 accepts them, and the box again holds 3 charizard.
        check(below.insertItem(1, cards(charizard, 3), false).isEmpty() && box.count(charizard) == 3,
                "slot 1 takes cards in");

        // With cardBox.hopperExtract off, nothing comes out from below.
        Config.CARD_BOX_HOPPER_EXTRACT.set(false);
        // The finally block turns the setting back on even if the check throws, so later tests
        // still have extraction from below.
        try {
            // The total stays at 100 pikachu + 3 charizard = 103.
            check(below.getStackInSlot(0).isEmpty() && below.extractItem(0, 64, false).isEmpty()
                    && box.total() == 103, "cardBox.hopperExtract off: nothing comes out");
        } finally {
            Config.CARD_BOX_HOPPER_EXTRACT.set(true);
        }
        helper.succeed();
    }

    /** Fills the box with three lines of cards and returns its contents. */
    private static CardBoxContents fill(CardBoxBlockEntity box) {
        // 1234 + 2 + 77 = 1313 cards in three lines. The same numbers come back in the tooltip and
        // save checks.
        box.insert(cards(ref("base1", 4, Variant.UNLIMITED), 1234));
        box.insert(cards(ref("base1", 4, Variant.FIRST_EDITION), 2));
        box.insert(cards(ref("base2", 1, Variant.UNLIMITED), 77));
        return box.contents();
    }

    /** Collects and removes the item entities around the box. */
    private static List<ItemStack> drops(GameTestHelper helper) {
        // Collects item entities within 3 blocks of the box. Each is copied and then discarded, so
        // a later call does not count it again.
        List<ItemStack> out = new ArrayList<>();
        for (ItemEntity e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(BOX)).inflate(3))) {
            out.add(e.getItem().copy());
            e.discard();
        }
        return out;
    }

    /**
     * Checks that breaking the box in survival drops only the box item holding every card, that
     * the item's tooltip counts them, that placing it again restores them, and that an empty box
     * drops a plain box.
     */
    @GameTest(template = TEMPLATE)
    public static void breakingKeepsTheCards(GameTestHelper helper) {
        CardBoxBlockEntity box = place(helper);
        CardBoxContents before = fill(box);

        // Broken in survival, the box drops itself with every card inside.
        helper.getLevel().destroyBlock(helper.absolutePos(BOX), /*drop*/ true);
        List<ItemStack> drops = drops(helper);
        // Exactly one entity, a single box item, and no loose cards.
        check(drops.size() == 1 && drops.get(0).is(ModBlocks.CARD_BOX_ITEM.get())
                && drops.get(0).getCount() == 1, "only the box drops, no loose cards: " + drops);
        ItemStack item = drops.get(0);
        // The CARD_BOX component on the dropped item must equal the contents from before the
        // break.
        check(before.equals(item.get(ModComponents.CARD_BOX.get())), "the item holds every card");
        check(item.has(DataComponents.FIRE_RESISTANT), "the box item does not burn");
        List<Component> tooltip = new ArrayList<>();
        // The first tooltip line must use the contents key with the total as a Long (1313) and the
        // distinct count as an Integer (3). Long and Integer never compare equal, so the boxed
        // types matter.
        ModBlocks.CARD_BOX.get().appendHoverText(item, Item.TooltipContext.of(helper.getLevel()),
                tooltip, TooltipFlag.NORMAL);
        check(tooltip.get(0).getContents() instanceof TranslatableContents tc
                        && "tcgpacks.card_box.contents".equals(tc.getKey())
                        && Long.valueOf(1234 + 2 + 77).equals(tc.getArgs()[0])
                        && Integer.valueOf(3).equals(tc.getArgs()[1]),
                "the tooltip counts the cards: " + tooltip.get(0));

        // Placed again, all cards are back.
        CardBoxBlockEntity again = place(helper);
        // Places a new box and loads it from the item's components, as placing the item would.
        again.applyComponentsFromItemStack(item);
        // 1234 + 2 + 77 gives 1313 again.
        check(before.equals(again.contents()) && again.total() == 1313L,
                "placed again, all cards are back");

        // An empty box drops as a plain box.
        again.remove(ref("base1", 4, Variant.UNLIMITED), 1234);
        // Taking out exactly what each line holds empties the box before the second break.
        again.remove(ref("base1", 4, Variant.FIRST_EDITION), 2);
        again.remove(ref("base2", 1, Variant.UNLIMITED), 77);
        helper.getLevel().destroyBlock(helper.absolutePos(BOX), /*drop*/ true);
        List<ItemStack> empty = drops(helper);
        // Compared against a fresh box item, so the empty box must carry no card box component at
        // all, not even an empty one.
        check(empty.size() == 1 && ItemStack.isSameItemSameComponents(empty.get(0),
                new ItemStack(ModBlocks.CARD_BOX_ITEM.get())),
                "an empty box drops a plain box: " + empty);
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void explosionAndCreativeLoseNothing(GameTestHelper helper) {
        // An explosion leaves the box standing; broken in creative it still drops itself.
        CardBoxBlockEntity box = place(helper);
        CardBoxContents before = fill(box);
        BlockPos at = helper.absolutePos(BOX);

        // A power 4 explosion one block east of the box's centre, with TNT interaction.
        helper.getLevel().explode(null, at.getX() + 1.5, at.getY() + 0.5, at.getZ() + 0.5, 4.0F,
                Level.ExplosionInteraction.TNT);
        // The same block entity instance shows the block was never replaced, and the contents are
        // unchanged.
        check(helper.getLevel().getBlockEntity(at) == box && before.equals(box.contents()),
                "the explosion leaves it standing, full");
        // Clears any item entities the blast dropped, so the next count only sees what the
        // creative break produces.
        drops(helper);

        Player creative = helper.makeMockPlayer(GameType.CREATIVE);
        BlockState state = helper.getLevel().getBlockState(at);
        // Breaks the box as a creative player would: playerWillDestroy on the block first, then
        // removal of the block.
        state.getBlock().playerWillDestroy(helper.getLevel(), at, state, creative);
        helper.getLevel().removeBlock(at, false);
        List<ItemStack> drops = drops(helper);
        check(drops.size() == 1 && before.equals(drops.get(0).get(ModComponents.CARD_BOX.get())),
                "broken in creative, it drops itself with the cards: " + drops);
        helper.succeed();
    }

    /**
     * Checks the saved NBT layout: owner, one line per card and print, 1st Edition first, and no
     * variant key for Unlimited. It then reloads the tag into a new block entity, round-trips the
     * contents codec through JSON and checks that an empty box writes no card list.
     */
    @GameTest(template = TEMPLATE)
    public static void savesAndLoads(GameTestHelper helper) {
        CardBoxBlockEntity box = place(helper);
        CardBoxContents before = fill(box);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        box.setOwner(owner.getUUID());

        ServerLevel level = helper.getLevel();
        // The full metadata includes the block entity id and position, which loadStatic needs.
        CompoundTag tag = box.saveWithFullMetadata(level.registryAccess());
        check(tag.hasUUID("Owner"), "Owner saved");
        ListTag list = tag.getList("Cards", Tag.TAG_COMPOUND);
        check(list.size() == 3, "one line per card and print: " + list);
        // 1st Edition is saved before Unlimited; Unlimited has no variant key.
        CompoundTag line = list.getCompound(0);
        // The first saved line is base1 4 in 1st Edition with a count of 2, stored under the
        // variant key "1st".
        check("base1".equals(line.getString("set")) && line.getInt("number") == 4
                        && line.getInt("count") == 2 && line.getString("variant").equals("1st"),
                "1st Edition first (release order): " + line);
        CompoundTag unlimited = list.getCompound(1);
        check(!unlimited.contains("variant") && unlimited.getInt("count") == 1234,
                "Unlimited without variant: " + unlimited);

        // loadStatic picks the block entity type from the saved id and rebuilds it from the tag.
        BlockEntity loaded = BlockEntity.loadStatic(box.getBlockPos(), box.getBlockState(), tag,
                level.registryAccess());
        check(loaded instanceof CardBoxBlockEntity, "loads as a card box");
        CardBoxBlockEntity again = (CardBoxBlockEntity) loaded;
        // The contents, the total and the owner must all survive the round trip.
        check(before.equals(again.contents()) && again.total() == box.total()
                && owner.getUUID().equals(again.owner()), "loads the same");

        // The component codec round-trips exactly.
        CardBoxContents round = CardBoxContents.CODEC.parse(JsonOps.INSTANCE,
                        CardBoxContents.CODEC.encodeStart(JsonOps.INSTANCE, before).getOrThrow())
                .getOrThrow();
        check(before.equals(round), "the component codec round-trips");

        // An empty box saves no "Cards" key.
        helper.setBlock(BOX.east(), ModBlocks.CARD_BOX.get().defaultBlockState());
        CardBoxBlockEntity fresh = (CardBoxBlockEntity) helper.getBlockEntity(BOX.east());
        CompoundTag empty = fresh.saveWithFullMetadata(level.registryAccess());
        check(!empty.contains("Cards"), "an empty box saves no list");
        helper.succeed();
    }

    /**
     * Models the client side with a CardBoxMirror. The full list on opening and then only deltas
     * must keep the mirror equal to the box through 300 random inserts, takes and store-alls.
     */
    @GameTest(template = TEMPLATE)
    public static void clientCopyFollowsByDeltas(GameTestHelper helper) {
        // After the full list on opening the menu only sends changes, and the client copy
        // stays equal to the box.
        CardBoxBlockEntity box = place(helper);
        fill(box);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        CardBoxMenu menu = open(helper, box, player);
        CardBoxMirror mirror = new CardBoxMirror();

        // The first sync after opening is full, with 3 entries and the box's capacity.
        CardBoxPayloads.Sync full = menu.takeSync();
        check(full != null && full.full() && full.entries().size() == 3
                && full.capacity() == CardBoxBlockEntity.capacity(), "the whole list on opening");
        mirror.apply(full);
        check(mirror.contents().equals(box.contents()), "the copy is the box");
        check(menu.takeSync() == null, "nothing to send while nothing changes");

        // A change outside the menu, as from a hopper.
        CardRef pikachu = ref("base1", 58, Variant.UNLIMITED);
        // Insert through the capability, the path a hopper would use, with no menu action
        // involved.
        box.inserter().insertItem(0, cards(pikachu, 3), false);
        CardBoxPayloads.Sync delta = menu.takeSync();
        // Pikachu was not in the box, so the delta has one entry with count 3.
        check(delta != null && !delta.full() && delta.entries().size() == 1
                && delta.entries().get(0).count() == 3, "a hopper insert sends one count: " + delta);
        mirror.apply(delta);

        // Five kinds, including a Shadowless base1 1 that is not in the box at the start.
        List<CardRef> kinds = List.of(pikachu,
                ref("base1", 4, Variant.UNLIMITED),
                ref("base1", 4, Variant.FIRST_EDITION),
                ref("base2", 1, Variant.UNLIMITED),
                ref("base1", 1, Variant.SHADOWLESS));
        // A fixed seed makes every run take the same 300 steps.
        RandomSource random = RandomSource.create(11L);
        for (int n = 0; n < 300; n++) {
            CardRef card = kinds.get(random.nextInt(kinds.size()));
            if (random.nextBoolean()) {
                // Between 1 and 80 cards per insert.
                box.insert(cards(card, 1 + random.nextInt(80)));
            } else {
                menu.handle(player, random.nextBoolean() ? CardBoxMenu.Action.TAKE_ONE
                        : CardBoxMenu.Action.TAKE_STACK, card);
                if (random.nextInt(4) == 0) {
                    menu.handle(player, CardBoxMenu.Action.STORE_ALL, null);
                }
            }
            // Drained every step; a step that changes nothing returns null and the mirror is left
            // as it is.
            CardBoxPayloads.Sync sync = menu.takeSync();
            if (sync != null) {
                check(!sync.full(), "step " + n + ": only deltas after opening");
                mirror.apply(sync);
            }
            check(mirror.contents().equals(box.contents()), "step " + n + ": the copy is the box");
        }
        helper.succeed();
    }

    /**
     * Checks that a box with no owner can be managed by anyone, that once owned only the owner may
     * manage it, and that a stranger's menu is invalid and its actions take nothing.
     */
    @GameTest(template = TEMPLATE)
    public static void onlyTheOwnerManages(GameTestHelper helper) {
        CardBoxBlockEntity box = place(helper);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);

        // A box without owner is anyone's.
        check(box.mayManage(stranger), "a box without owner is anyone's");
        // open makes owner the owner of the box.
        CardBoxMenu menu = open(helper, box, owner);
        check(box.mayManage(owner) && !box.mayManage(stranger), "only the owner manages it");
        box.insert(cards(ref("base1", 4, Variant.UNLIMITED), 10));

        // A stranger's menu is invalid and its actions do nothing.
        stranger.setPos(owner.getX(), owner.getY(), owner.getZ());
        // The stranger stands exactly where the owner stands, so distance cannot be what makes
        // their menu invalid; only ownership differs.
        CardBoxMenu theirs = new CardBoxMenu(2, stranger.getInventory(), box);
        check(!theirs.stillValid(stranger), "a stranger's menu closes");
        // The stranger's take must leave the box at 10 and give them nothing.
        theirs.handle(stranger, CardBoxMenu.Action.TAKE_STACK, ref("base1", 4, Variant.UNLIMITED));
        check(box.total() == 10 && inInventory(stranger, ref("base1", 4, Variant.UNLIMITED)) == 0,
                "and takes nothing");

        // Closes both menus as players leaving them would.
        theirs.removed(stranger);
        menu.removed(owner);
        helper.succeed();
    }

    /**
     * Tests CardBoxView on a fixed list of five entries with fixed prices: default order, text
     * search, each filter, each sort in both directions, the summary sums, the choices offered by
     * the filter menus and the real market price function.
     */
    @GameTest(template = TEMPLATE)
    public static void filtersAndSorting(GameTestHelper helper) {
        CardSet modern = CardSets.get("sv3pt5");
        check(modern != null, "151 loaded");
        // The first sv3pt5 card that has a Reverse Holo print; which card it is depends on the
        // loaded set data.
        CardData reverseCard = modern.cards().stream()
                .filter(c -> c.has(Variant.REVERSE)).findFirst().orElse(null);
        check(reverseCard != null, "a 151 card with Reverse Holo");

        CardRef charizard = ref("base1", 4, Variant.UNLIMITED);
        CardRef charizard1st = ref("base1", 4, Variant.FIRST_EDITION);
        CardRef pikachu = ref("base1", 58, Variant.UNLIMITED);
        CardRef jungle = ref("base2", 1, Variant.UNLIMITED);
        CardRef reverse = CardRef.of(reverseCard, Variant.REVERSE);
        // The entries are listed out of order, so each result order comes from CardBoxView.apply
        // and not from the input.
        List<CardBoxContents.Entry> entries = List.of(
                new CardBoxContents.Entry(pikachu, 40),
                new CardBoxContents.Entry(reverse, 2),
                new CardBoxContents.Entry(charizard, 1),
                new CardBoxContents.Entry(jungle, 5),
                new CardBoxContents.Entry(charizard1st, 3));
        // Fixed prices so the value sorting has a known order.
        Map<CardRef, Long> price = Map.of(pikachu, 50L, reverse, 300L, charizard, 40_000L,
                jungle, 2_000L, charizard1st, 900_000L);
        // Any ref not in the map is priced at −1.
        ToLongFunction<CardRef> prices =
                r -> price.getOrDefault(r, -1L);

        // The default query orders by set, then number, then print, with 1st Edition before
        // Unlimited and the sv3pt5 card last.
        check(order(entries, CardBoxView.Query.ALL, prices)
                        .equals(List.of(charizard1st, charizard, pikachu, jungle, reverse)),
                "set + number, 1st before Unlimited: "
                        + order(entries, CardBoxView.Query.ALL, prices));

        // Search by name, set name, set id and number.
        check(order(entries, q("charzodon"), prices).equals(List.of(charizard1st, charizard)),
                "search by name");
        // Search ignores case and every word must match: a part of the name plus the word base.
        check(order(entries, q("CHARZO base"), prices).equals(List.of(charizard1st, charizard)),
                "any case, every word");
        // This text is expected to match the set name of base2 only.
        check(order(entries, q("wildwood"), prices).equals(List.of(jungle)),
                "search by set name");
        // A number matches with or without a leading #.
        check(order(entries, q("58"), prices).equals(List.of(pikachu))
                && order(entries, q("#58"), prices).equals(List.of(pikachu)), "search by number");
        // number/set size also matches, here base1 4 in both prints.
        check(order(entries, q("4/102"), prices).equals(List.of(charizard1st, charizard)),
                "number/set size");
        // A number matches only as a whole number.
        check(order(entries, q("5"), prices).isEmpty(), "a number is the whole number, not a part");
        check(order(entries, q("sv3pt5"), prices).equals(List.of(reverse)),
                "search by set id");

        // Filters.
        CardBoxView.Query q = CardBoxView.Query.ALL;
        // Query arguments, as in q and sorted: search text, set, rarity, print, foil only, sort,
        // descending.
        check(order(entries, new CardBoxView.Query("", "base1", null, null, false,
                        CardBoxView.Sort.SET, false), prices)
                .equals(List.of(charizard1st, charizard, pikachu)), "set filter");
        // Only the two charizard prints and the base2 card are Rare Holo.
        check(order(entries, new CardBoxView.Query("", null, Rarity.RARE_HOLO, null, false,
                        CardBoxView.Sort.SET, false), prices)
                .equals(List.of(charizard1st, charizard, jungle)), "rarity filter");
        check(order(entries, new CardBoxView.Query("", null, null, Variant.FIRST_EDITION, false,
                        CardBoxView.Sort.SET, false), prices)
                .equals(List.of(charizard1st)), "print filter 1st");
        check(order(entries, new CardBoxView.Query("", null, null, Variant.REVERSE, false,
                        CardBoxView.Sort.SET, false), prices)
                .equals(List.of(reverse)), "print filter Reverse");
        check(order(entries, new CardBoxView.Query("", null, null, Variant.UNLIMITED, false,
                        CardBoxView.Sort.SET, false), prices)
                .equals(List.of(charizard, pikachu, jungle)), "print filter Unlimited/Normal");
        // Foil only: holos and Reverse Holo, not the common.
        check(order(entries, new CardBoxView.Query("", null, null, null, true,
                        CardBoxView.Sort.SET, false), prices)
                .equals(List.of(charizard1st, charizard, jungle, reverse)),
                "foil only: holos and Reverse Holo, not the common");

        // Sorting, ascending and descending.
        check(order(entries, sorted(CardBoxView.Sort.VALUE, true), prices)
                        .equals(List.of(charizard1st, charizard, jungle, reverse, pikachu)),
                "value, highest first");
        // Ascending by price: 50, 300, 2 000, 40 000, 900 000.
        check(order(entries, sorted(CardBoxView.Sort.VALUE, false), prices)
                        .equals(List.of(pikachu, reverse, jungle, charizard, charizard1st)),
                "value, lowest first");
        // Descending by count: 40, 5, 3, 2, 1.
        check(order(entries, sorted(CardBoxView.Sort.COUNT, true), prices)
                        .equals(List.of(pikachu, jungle, charizard1st, reverse, charizard)),
                "count, most first");
        // Set order descending is the exact reverse of the default order.
        check(order(entries, sorted(CardBoxView.Sort.SET, true), prices)
                        .equals(List.of(reverse, jungle, pikachu, charizard, charizard1st)),
                "set, descending");
        // Name: alphabetical, the same name in set order.
        List<CardRef> byName = order(entries, sorted(CardBoxView.Sort.NAME, false), prices);
        // Names are lowercased with Locale.ROOT and must equal a sorted copy. The two charizard
        // prints share a name and must stay in set order, 1st Edition directly before Unlimited.
        List<String> names = byName.stream()
                .map(r -> r.resolve().name().toLowerCase(Locale.ROOT)).toList();
        check(names.equals(names.stream().sorted().toList())
                        && byName.indexOf(charizard1st) + 1 == byName.indexOf(charizard),
                "name A-Z, same name in set order: " + names);
        // Rarity: common first.
        List<CardRef> byRarity = order(entries, sorted(CardBoxView.Sort.RARITY, false), prices);
        check(byRarity.get(0).equals(pikachu), "rarity: common first: " + byRarity);
        // Whether the Reverse card comes first in descending rarity depends on its rank. The check
        // compares the two conditions, so it holds whether that rank is above Rare Holo or not.
        check(order(entries, sorted(CardBoxView.Sort.RARITY, true), prices).get(0).equals(reverse)
                        == (reverseCard.rarity().rank() > Rarity.RARE_HOLO.rank()),
                "rarity descending: highest rank first");

        // Sums and the choices offered by the filter menus.
        CardBoxView.Summary sum = CardBoxView.summary(entries, prices);
        // 40 + 2 + 1 + 5 + 3 = 51 cards. Value: 40×50 + 2×300 + 1×40 000 + 5×2 000 + 3×900 000 = 2
        // 000 + 600 + 40 000 + 10 000 + 2 700 000 = 2 752 600.
        check(sum.cards() == 51 && sum.distinct() == 5
                        && sum.value() == 2_752_600L,
                "sums: " + sum);
        // Each set appears once, in release order.
        check(CardBoxView.sets(entries).equals(List.of("base1", "base2", "sv3pt5")),
                "sets offered in release order");
        // Each print appears once, in release order.
        check(CardBoxView.variants(entries).equals(
                        List.of(Variant.FIRST_EDITION, Variant.UNLIMITED, Variant.REVERSE)),
                "prints offered in release order");
        check(CardBoxView.rarities(entries).get(0) == Rarity.COMMON,
                "rarities offered from common up");

        // The real prices are today's market prices.
        ServerLevel level = helper.getLevel();
        // Price function built from today's market; it must give the same value Market.cardPrice
        // gives for the card and print.
        ToLongFunction<CardRef> real =
                CardBoxView.prices(Market.today(level));
        check(real.applyAsLong(charizard) == Market.cardPrice(level,
                        charizard.resolve(), Variant.UNLIMITED)
                        && real.applyAsLong(charizard1st)
                        == Market.cardPrice(level, charizard1st.resolve(), Variant.FIRST_EDITION),
                "today's market value as everywhere");
        check(q == CardBoxView.Query.ALL, "unchanged");
        helper.succeed();
    }

    /**
     * A query with only search text; everything else matches the default, with no filters and
     * sorted by set ascending.
     */
    private static CardBoxView.Query q(String search) {
        return new CardBoxView.Query(search, null, null, null, false, CardBoxView.Sort.SET, false);
    }

    /**
     * A query with no search and no filters that only picks the sort and direction.
     */
    private static CardBoxView.Query sorted(CardBoxView.Sort sort, boolean descending) {
        return new CardBoxView.Query("", null, null, null, false, sort, descending);
    }

    /**
     * Runs the view and keeps just the refs in result order, so tests compare plain lists of
     * cards.
     */
    private static List<CardRef> order(List<CardBoxContents.Entry> entries,
            CardBoxView.Query query, ToLongFunction<CardRef> prices) {
        return CardBoxView.apply(entries, query, prices).stream()
                .map(CardBoxContents.Entry::card)
                .toList();
    }

}
