/*
 * Game tests that drive a booster display block through its life on a platform: a mock player
 * places a booster box item, opens it and takes its packs by clicking, breaks it, places it again
 * and turns it by sneak-clicking. Each test places with place and reaches the block entity through
 * display. It clicks empty-handed with click, reads what a click gave by draining the inventory
 * with takeInventory, and reads what breaking gave by collecting and discarding nearby item
 * entities with drops. Packs are told apart by their seed, and seed lists are compared after
 * sorting so order does not matter. Each failed check throws and fails the test.
 */
package com.obnerel.tcgpacks.display;

import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Booster displays, played on: place, open, take, pick up. */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class DisplayGameTests {

    private static final String TEMPLATE = "gametest_platform";
    /** The platform floor; the display stands on top of it. */
    private static final BlockPos FLOOR = new BlockPos(6, 1, 6);
    /**
     * Relative to the test structure, like FLOOR; the helpers convert it with absolutePos wherever
     * world coordinates are needed.
     */
    private static final BlockPos AT = FLOOR.above();

    private DisplayGameTests() {}

    /**
     * Throwing GameTestAssertException ends the running test as a failure carrying the message, so
     * every check below is a hard assertion.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Every test needs the "base1" set with a box definition; failing here gives a clear message
     * instead of a null dereference later in box or pack checks.
     */
    private static CardSet set() {
        CardSet set = CardSets.get("base1");
        check(set != null && set.box() != null, "base1 with a box loaded");
        return set;
    }

    /** Place the display the way an item-use does, against the platform floor. */
    private static InteractionResult place(GameTestHelper helper, Player player, ItemStack display) {
        player.setYRot(90f); // looking west, so the front faces east
        // The three-argument UseOnContext takes its item from the player's hand, so the stack must
        // be put in the hand as well as used.
        player.setItemInHand(InteractionHand.MAIN_HAND, display);
        BlockPos floor = helper.absolutePos(FLOOR);
        // The hit is on the top face of the floor block, half a block above its center, so the
        // placed block lands in AT; sealedDisplayKeepsItsSeed checks that the hand is empty
        // afterwards.
        return display.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, new BlockHitResult(
                Vec3.atCenterOf(floor).add(0, 0.5, 0), Direction.UP, floor, false)));
    }

    private static BoosterDisplayBlockEntity display(GameTestHelper helper) {
        // Checking the block first means a wrong or missing block fails with a message rather than
        // with a cast error or a null block entity.
        check(helper.getBlockState(AT).is(ModBlocks.BOOSTER_DISPLAY.get()), "a display block stands there");
        BoosterDisplayBlockEntity display = (BoosterDisplayBlockEntity)
                helper.getBlockEntity(AT);
        check(display != null, "display block entity");
        return display;
    }

    private static void click(GameTestHelper helper, Player player) {
        BlockPos pos = helper.absolutePos(AT);
        // Emptying the hand makes this a plain empty-hand use, so clicks never carry an item;
        // whether the player sneaks is left to the caller's setShiftKeyDown.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.getBlockState(AT).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /** Takes everything out of the player's inventory. */
    private static List<ItemStack> takeInventory(Player player) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            // removeItemNoUpdate empties the slot as it returns it, so the inventory is empty
            // afterwards and the next click's yield is read on its own; a stack of two counts as
            // one entry with count 2.
            var s = player.getInventory().removeItemNoUpdate(i);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Entity-dropped items near the display, collected and removed. */
    private static List<ItemStack> drops(GameTestHelper helper) {
        List<ItemStack> out = new ArrayList<>();
        // Looks three blocks out around AT, which is enough to catch whatever breaking the display
        // spills.
        for (var e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(AT)).inflate(3))) {
            // The stack is copied before the entity is discarded; discarding it keeps a later call
            // from counting the same drop twice.
            out.add(e.getItem().copy());
            e.discard();
        }
        return out;
    }

    private static long seed(ItemStack stack) {
        // Boxes and packs both carry this component. Unboxing a null Long into long would throw,
        // so the check comes first.
        Long seed = stack.get(ModComponents.BOOSTER_SEED.get());
        check(seed != null, "has a seed");
        return seed;
    }

    private static List<Long> sorted(List<Long> seeds) {
        List<Long> out = new ArrayList<>(seeds);
        // Sorting a copy with a null comparator uses natural Long order and leaves the argument
        // untouched. Duplicates stay in, so equal sorted lists mean the same seeds with the same
        // multiplicity.
        out.sort(null);
        return out;
    }

    /** Take every pack out one by one; return their seeds. */
    private static List<Long> takeAll(GameTestHelper helper, Player player,
                                      BoosterDisplayBlockEntity display) {
        List<Long> seeds = new ArrayList<>();
        // The count is read once up front, so the loop runs exactly as many clicks as there were
        // packs, even though the count drops on each.
        int before = display.count();
        for (int i = 0; i < before; i++) {
            click(helper, player);
            List<ItemStack> got = takeInventory(player);
            // Exactly one stack of exactly one item: a click that gave two packs, or a pack plus
            // anything else, fails here.
            check(got.size() == 1 && got.get(0).getCount() == 1,
                    "one booster per click, got " + got);
            ItemStack pack = got.get(0);
            check(BoosterPackItem.setOf(pack) == display.set()
                            && BoosterPackItem.variantOf(pack) == display.variant(),
                    "a booster of the display's set and print");
            int motif = BoosterPackItem.motif(pack);
            check(motif >= 1 && motif <= display.set().motifs(),
                    "a motif 1.." + display.set().motifs() + ", got " + motif);
            // After click i, counting from 0, the count must be before - i - 1. With 5 packs, the
            // third click (i = 2) must leave 2.
            check(display.count() == before - i - 1, "the count goes down by one");
            seeds.add(seed(pack));
        }
        // Now empty: clicks give nothing.
        click(helper, player);
        check(takeInventory(player).isEmpty(), "an empty display gives nothing");
        return seeds;
    }

    @GameTest(template = TEMPLATE)
    public static void sealedDisplayKeepsItsSeed(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack item = BoosterBoxItem.stack(set(), Variant.FIRST_EDITION,
                RandomSource.create(11));
        // The seed is read before placing because the stack is used up by it; the dropped box must
        // carry the same value.
        long seed = seed(item);

        check(place(helper, player, item).consumesAction(), "placing works");
        check(player.getMainHandItem().isEmpty(), "the item is used up");

        BoosterDisplayBlockEntity display = display(helper);
        check(helper.getBlockState(AT).getValue(BoosterDisplayBlock.FACING) == Direction.EAST,
                "front to the player (who looks west)");
        check(display.isSealed() && display.seed() == seed
                        && display.variant() == Variant.FIRST_EDITION
                        && player.getUUID().equals(display.owner()),
                "sealed, same seed, print and owner");
        // A sealed display reports itself empty and offers no products, even though its box still
        // holds all its packs.
        check(display.isEmpty() && display.products().isEmpty(),
                "a sealed display sells nothing");

        // Pick it back up: exactly the same box, same seed.
        helper.getLevel().destroyBlock(helper.absolutePos(AT), true);
        // destroyBlock with true drops the block's loot as item entities, which drops then
        // collects.
        List<ItemStack> drops = drops(helper);
        check(drops.size() == 1, "exactly one item back, got " + drops);
        ItemStack back = drops.get(0);
        check(back.getItem() instanceof BoosterBoxItem
                        && !BoosterBoxItem.isOpened(back)
                        && seed(back) == seed
                        && BoosterPackItem.variantOf(back) == Variant.FIRST_EDITION,
                "the sealed display, same seed");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void openedDisplayGivesTheBoxPacks(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack item = BoosterBoxItem.stack(set(), RandomSource.create(12));
        // packsOf gets a copy, so the stack placed below is left as it was; its result and
        // boxPacks must give the same seeds in any order.
        List<Long> expected = BoosterBoxItem.packsOf(item.copy(), RandomSource.create(0));
        check(expected.size() == set().box().packs(), "the box has its packs");
        check(sorted(expected).equals(sorted(set().boxPacks(seed(item)))),
                "item and boxPacks agree");

        place(helper, player, item);
        BoosterDisplayBlockEntity display = display(helper);

        // The owner's first empty-hand click opens the display; it moves every pack into the
        // display and hands out nothing.
        click(helper, player);
        check(!display.isSealed() && display.count() == expected.size(),
                "opened, all packs in it");
        check(takeInventory(player).isEmpty(), "opening gives nothing yet");

        List<Long> taken = takeAll(helper, player, display);
        check(sorted(taken).equals(sorted(expected)),
                "exactly the box's packs, each once");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void brokenOpenedDisplayLosesNothing(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        ItemStack item = BoosterBoxItem.stack(set(), Variant.SHADOWLESS, RandomSource.create(13));
        // The expected seeds come straight from the set for this box's seed, independent of the
        // display.
        List<Long> expected = set().boxPacks(seed(item));

        place(helper, player, item);
        BoosterDisplayBlockEntity display = display(helper);
        click(helper, player); // open

        // Take ten out.
        List<Long> taken = new ArrayList<>();
        // Ten clicks, each adding whatever it gave, so a click that gave nothing or gave twice
        // shows up in the size check.
        for (int i = 0; i < 10; i++) {
            click(helper, player);
            for (ItemStack s : takeInventory(player)) taken.add(seed(s));
        }
        check(taken.size() == 10 && display.count() == expected.size() - 10, "ten taken");

        // Destroy: back comes a display with the rest.
        helper.getLevel().destroyBlock(helper.absolutePos(AT), true);
        List<ItemStack> drops = drops(helper);
        check(drops.size() == 1 && BoosterBoxItem.isOpened(drops.get(0)),
                "one opened display back, got " + drops);
        ItemStack opened = drops.get(0);
        // The opened box that drops lists only the packs still in the display, so taken plus left
        // must be the whole box.
        List<Long> left = BoosterBoxItem.packsOf(opened, RandomSource.create(0));
        check(left.size() == expected.size() - 10, "with the packs left");
        List<Long> all = new ArrayList<>(taken);
        all.addAll(left);
        check(sorted(all).equals(sorted(expected)), "taken + left = the box, nothing doubled");

        // Set it again: the display has its packs and its print.
        check(place(helper, player, opened).consumesAction(),
                "the opened display sets down again");
        BoosterDisplayBlockEntity again = display(helper);
        check(!again.isSealed() && again.count() == left.size()
                        && again.variant() == Variant.SHADOWLESS,
                "open, with the packs left");

        // takeAll also clicks once more after the last pack and checks that the empty display
        // yields nothing.
        List<Long> rest = takeAll(helper, player, again);
        all = new ArrayList<>(taken);
        all.addAll(rest);
        check(sorted(all).equals(sorted(expected)),
                "every pack of the box came out exactly once");

        // And destroy the empty one: no drop.
        helper.getLevel().destroyBlock(helper.absolutePos(AT), true);
        // Once every pack is out, breaking the display drops no item at all.
        check(drops(helper).isEmpty(), "an empty display is just cardboard");
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void onlyTheOwnerTakes(GameTestHelper helper) {
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        // Mock players must differ by UUID, otherwise the stranger would count as the owner and
        // these checks would prove nothing.
        check(!owner.getUUID().equals(stranger.getUUID()), "two players");

        place(helper, owner, BoosterBoxItem.stack(set(), RandomSource.create(14)));
        BoosterDisplayBlockEntity display = display(helper);

        // A stranger cannot even open it...
        click(helper, stranger);
        // Only the owner's click opens it; the stranger's click leaves it sealed.
        check(display.isSealed(), "a stranger cannot open it");

        // ...let alone take from it.
        click(helper, owner); // open
        // The count is taken after the owner's click opens it, so the stranger's click can be
        // measured against it.
        int packs = display.count();
        click(helper, stranger);
        check(display.count() == packs && takeInventory(stranger).isEmpty(),
                "nor take from it");
        helper.succeed();
    }

    /** Sneak-clicks by the owner turn the display in steps of 22.5 degrees. */
    @GameTest(template = TEMPLATE)
    public static void sneakClickTurnsTheDisplay(GameTestHelper helper) {
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        check(place(helper, player, BoosterBoxItem.stack(set(), RandomSource.create(14)))
                .consumesAction(), "placing works");
        // The display is opened first, so the test also shows that sneak-clicks turn an open
        // display without handing out packs.
        click(helper, player); // open: turning mid-game takes nothing out
        BoosterDisplayBlockEntity display = display(helper);
        int packs = display.count();
        float start = BoosterDisplayBlock.yaw(helper.getBlockState(AT));

        // Sneaking changes what the empty-hand click does: it turns the display instead of opening
        // it or taking from it.
        player.setShiftKeyDown(true);
        for (int i = 1; i <= 16; i++) {
            click(helper, player); // sneaking: turn, do not take
            BlockState state = helper.getBlockState(AT);
            float yaw = BoosterDisplayBlock.yaw(state);
            float want = start + i * 22.5f;
            // Rounding and floorMod by 360 accept any whole number of turns. If yaw reads 0 where
            // want is 360, round(-360) is -360 and floorMod gives 0; within half a degree also
            // passes.
            check(Math.abs(Math.floorMod(Math.round(yaw - want), 360)) == 0,
                    "step " + i + ": yaw " + yaw + ", want " + want);
            // The facing follows the nearest horizontal side.
            float off = Math.abs(((yaw - state.getValue(BoosterDisplayBlock.FACING).toYRot())
                    % 360 + 540) % 360 - 180);
            // off is the shortest angle between the yaw and the facing's own angle: the % 360, +
            // 540, % 360, - 180 steps map the difference into -180 to 180. For yaw 337.5 against
            // 0, 877.5 % 360 gives 157.5, minus 180 is -22.5, so off is 22.5.
            check(off <= 45.0f, "step " + i + ": facing is the nearest side (" + off + ")");
        }
        // Sixteen steps of 22.5 degrees is once around: back where it started.
        check(helper.getBlockState(AT).getValue(BoosterDisplayBlock.TURN) == 0
                        && helper.getBlockState(AT).getValue(BoosterDisplayBlock.FACING)
                        == Direction.EAST,
                "round once: as placed");
        // The block entity is fetched again after sixteen state changes; the pack count must be
        // unchanged and the display still open.
        check(display(helper).count() == packs && !display(helper).isSealed(),
                "turning takes nothing out");

        // A stranger does not turn it.
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        // The stranger sneaks too, so this is the same turning click the owner made, and only
        // ownership differs.
        stranger.setShiftKeyDown(true);
        click(helper, stranger);
        check(helper.getBlockState(AT).getValue(BoosterDisplayBlock.TURN) == 0,
                "a stranger does not turn it");
        helper.succeed();
    }
}
