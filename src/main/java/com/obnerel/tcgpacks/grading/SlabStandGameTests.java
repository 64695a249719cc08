/*
 * Game tests that drive a slab stand the way a survival player would and check that the slab stack
 * survives every step unchanged. A mock player places the slab with the item's useOn against a
 * floor or wall face. The player then clicks the block with an empty hand, sneaking or not, and
 * each test inspects the resulting block state and SlabStandBlockEntity. The helpers build an
 * identical named slab stack, simulate the use and the click, empty inventories and sweep up
 * dropped graded cards. All tests share fixed template-relative positions, which the helper
 * converts to world positions.
 */
package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.BoosterDisplayBlock;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModItems;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The slab stand: it STANDS (a hitbox) on the floor or HANGS on a wall, shows
 * the slab's title, keeps the very slab with all its components, turns in
 * 22.5° clicks round the full circle (front to the player, he's the owner),
 * hands the slab back to the owner only, saves and loads, never loses it.
 * Like a player, in survival.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SlabStandGameTests {
    /**
     * Every test uses this structure, and with the prefix switched off the template name is used
     * as written, without the class name before it.
     */
    private static final String TEMPLATE = "gametest_platform";

    // On the flat test floor, the stand with the floor under it.
    private static final BlockPos FLOOR = new BlockPos(6, 1, 6);
    /**
     * Positions are relative to the test structure, and every world call first passes them through
     * helper.absolutePos.
     */
    private static final BlockPos AT = FLOOR.above();
    // A stone block at head height as the wall; the stand hangs on its north side.
    private static final BlockPos WALL = new BlockPos(6, 2, 9);
    /**
     * Using the NORTH face of WALL places the stand in the neighbouring block on that side, so
     * this is where the hanging stand appears.
     */
    private static final BlockPos ON_WALL = WALL.north();

    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private SlabStandGameTests() {
    }

    /**
     * GameTestAssertException makes the framework fail the running test with this message.
     */
    private static void check(final boolean condition, final String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    // ------------------------------------------------------------------ helpers

    public static ItemStack slab() {
        // Fails early with a clear message if set "base1" has no card at index 4, instead of
        // throwing a NullPointerException in CardRef.of.
        final CardData card = CardSets.get("base1").card(4);
        check(card != null, "First Tide Charzodon loaded");
        final Slab slab = new Slab(CardRef.of(card, Variant.FIRST_EDITION),
                19, 20, 19, 18, 19, false, 87654321L, "pgs", LocalDate.of(2003, 5, 17).toEpochDay());
        // The custom name adds a component beyond the slab data, so the later ItemStack.matches
        // checks prove the whole stack is kept, not a rebuilt slab.
        final ItemStack stack = GradedCardItem.stack(slab);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal("Mein Klaurock"));
        return stack;
    }

    public static InteractionResult use(final GameTestHelper helper, final Player player,
            final ItemStack stack, final BlockPos block, final Direction face) {
        // Yaw 90 faces west, so a stand that turns its front to the player is expected to face
        // EAST.
        player.setYRot(90f); // looks west
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        final BlockPos pos = helper.absolutePos(block);
        // Moves from the block centre half a block along the face normal to reach the centre of
        // the clicked face; for UP on FLOOR that is the centre of the floor's top.
        final Vec3 hit = Vec3.atCenterOf(pos).add(
                face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        // Returns the item's own result, which callers compare with PASS or test with
        // consumesAction.
        return stack.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(hit, face, pos, false)));
    }

    /**
     * Checks both the block and its entity before the cast; a failed check reports the state
     * actually found.
     */
    static SlabStandBlockEntity stand(final GameTestHelper helper, final BlockPos at) {
        check(helper.getBlockState(at).is(ModBlocks.SLAB_STAND.get()),
                "a slab stand at " + at + ", is " + helper.getBlockState(at));
        final SlabStandBlockEntity stand = (SlabStandBlockEntity) helper.getBlockEntity(at);
        check(stand != null, "slab stand block entity");
        return stand;
    }

    /**
     * The hand is emptied first so the click reaches useWithoutItem, not an item interaction; the
     * caller's sneak flag picks the action (sneaking turns, not sneaking takes the slab).
     */
    static void click(final GameTestHelper helper, final Player player, final BlockPos at) {
        final BlockPos pos = helper.absolutePos(at);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        helper.getBlockState(at).useWithoutItem(helper.getLevel(), player,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    /**
     * Removes every non-empty slot, so the player's inventory is empty afterwards and a second
     * call returns an empty list.
     */
    static List<ItemStack> takeInventory(final Player player) {
        final List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            final ItemStack s = player.getInventory().removeItemNoUpdate(i);
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out;
    }

    /**
     * Every item entity within six blocks of AT is discarded, slab or not, so one step's drops
     * never leak into the next; only graded cards are copied out before the discard.
     */
    private static List<ItemStack> slabDrops(final GameTestHelper helper) {
        final List<ItemStack> out = new ArrayList<>();
        for (final ItemEntity e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(AT)).inflate(6))) {
            if (e.getItem().is(ModItems.GRADED_CARD.get())) {
                out.add(e.getItem().copy());
            }
            e.discard();
        }
        return out;
    }

    /**
     * Requires exactly one stack, and matches also compares count and components, so duplicates or
     * stripped data both fail.
     */
    private static void exactlyTheSlab(final List<ItemStack> got, final ItemStack original,
            final String how) {
        check(got.size() == 1 && ItemStack.matches(got.get(0), original),
                how + ": exactly the slab once, got " + got);
    }

    // ------------------------------------------------------------------ 1

    @GameTest(template = TEMPLATE)
    public static void setUpLikeAPlayer(final GameTestHelper helper) {
        final Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        final ItemStack slab = slab();
        // Kept as a copy because placing consumes the slab from the stack in hand.
        final ItemStack original = slab.copy();

        // From BELOW there is nothing to hang on: we don't set it, we don't waste it.
        check(use(helper, player, slab, AT.above(2), Direction.DOWN) == InteractionResult.PASS,
                "no stand from below");
        // Clicking the DOWN face of AT.above(2) would place into AT.above(); the test checks
        // nothing appeared there and the stack still has its one slab.
        check(!helper.getBlockState(AT.above()).is(ModBlocks.SLAB_STAND.get()) && slab.getCount() == 1,
                "nothing set up, slab still in hand");

        // On the floor.
        check(use(helper, player, slab, FLOOR, Direction.UP).consumesAction(), "setting up works");
        check(player.getMainHandItem().isEmpty(), "the slab left the hand");

        final SlabStandBlockEntity stand = stand(helper, AT);
        final BlockState state = helper.getBlockState(AT);
        // Expected standing state: not on a wall, no turn, front EAST toward the west-looking
        // player.
        check(state.getValue(SlabStandBlock.FACING) == Direction.EAST
                        && !state.getValue(SlabStandBlock.WALL)
                        && state.getValue(SlabStandBlock.TURN) == 0,
                "standing, front to the player (who looks west): " + state);
        check(ItemStack.matches(stand.slabStack(), original), "the very slab with all components: " + stand.slabStack());
        // Whoever places the stand becomes its owner and may use it.
        check(player.getUUID().equals(stand.owner()) && stand.mayUse(player), "the player owns it");
        check(stand.title() != null && stand.title().getString().contains("PGS 9.5")
                && stand.title().getString().contains("Charzodon"),
                "title " + stand.title());
        // A non-empty shape means the stand has a hitbox and can be clicked and targeted.
        check(!state.getShape(helper.getLevel(), helper.absolutePos(AT)).isEmpty(), "a hitbox");

        // On a wall.
        helper.setBlock(WALL, Blocks.STONE);
        // A fresh stack is needed because the first one was used up on the floor; slab() builds an
        // identical one, so original still applies.
        final ItemStack second = slab();
        check(use(helper, player, second, WALL, Direction.NORTH).consumesAction(), "hanging works");
        final BlockState hanging = helper.getBlockState(ON_WALL);
        check(hanging.is(ModBlocks.SLAB_STAND.get()) && hanging.getValue(SlabStandBlock.WALL)
                        && hanging.getValue(SlabStandBlock.FACING) == Direction.NORTH,
                "hangs facing north: " + hanging);
        check(ItemStack.matches(stand(helper, ON_WALL).slabStack(), original), "the second slab on the wall");
        helper.succeed();
    }

    // ------------------------------------------------------------------ 2

    /**
     * Only the owner turns it, and only in 22.5° clicks round the whole circle.
     */
    @GameTest(template = TEMPLATE)
    public static void onlyTheOwnerTurnsIt(final GameTestHelper helper) {
        final Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        final Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        final ItemStack original = slab();

        // Only the state after placement matters here, so the use result is not checked.
        use(helper, owner, original.copy(), FLOOR, Direction.UP);
        final float start = SlabStandBlock.yaw(helper.getBlockState(AT));

        // Both players sneak for the whole loop, so every click is a turn attempt, never a
        // take-back.
        owner.setShiftKeyDown(true);
        stranger.setShiftKeyDown(true);
        final List<Integer> seen = new ArrayList<>();
        // Sixteen clicks of 22.5° make 360°, one full circle.
        for (int i = 1; i <= 16; i++) {
            final BlockState before = helper.getBlockState(AT);

            // A stranger does nothing.
            click(helper, stranger, AT);
            // Block states are shared instances, so reference equality means the stranger changed
            // nothing at all.
            check(helper.getBlockState(AT) == before, "a stranger does not turn it (step " + i + ")");

            click(helper, owner, AT);
            final BlockState state = helper.getBlockState(AT);
            final float yaw = SlabStandBlock.yaw(state);
            // The total turn must equal i times 22.5 up to whole circles; rounding absorbs float
            // error and floorMod handles negative wraparound, e.g. i = 3 requires start plus 67.5.
            check(Math.floorMod(Math.round(yaw - start - i * 22.5f), 360) == 0,
                    "step " + i + ": yaw " + yaw);

            // Folds the gap between the yaw and FACING's rotation into [0, 180]; e.g. yaw 337.5
            // against 0 gives (337.5 + 540) % 360 = 157.5, minus 180 = -22.5, so off = 22.5.
            float off = Math.abs(((yaw - state.getValue(SlabStandBlock.FACING).toYRot()) % 360f + 540f) % 360f - 180f);
            check(off <= 45f, "step " + i + ": facing is the nearest side (" + off + ")");
            // Rounded angles are collected so the later distinct count can prove no angle repeats.
            seen.add(Math.floorMod(Math.round(yaw), 360));
            check(ItemStack.matches(stand(helper, AT).slabStack(), original), "turning keeps the slab");
        }
        check(seen.stream().distinct().count() == 16L, "16 different angles: " + seen);

        // After the sixteenth click the stand must be back at TURN 0 facing EAST, the placement
        // state.
        final BlockState back = helper.getBlockState(AT);
        check(back.getValue(SlabStandBlock.TURN) == 0 && back.getValue(SlabStandBlock.FACING) == Direction.EAST,
                "round once: as set up");
        // Also empties both inventories, so nothing carries into the wall check.
        check(takeInventory(owner).isEmpty() && takeInventory(stranger).isEmpty(), "turning gives nobody anything");

        // On a wall it does not turn, it stays flat against the wall.
        helper.setBlock(WALL, Blocks.STONE);
        use(helper, owner, slab(), WALL, Direction.NORTH);
        final BlockState hanging = helper.getBlockState(ON_WALL);
        // The owner is still sneaking, so this is a turn attempt, and a wall stand must keep its
        // state.
        click(helper, owner, ON_WALL);
        check(helper.getBlockState(ON_WALL) == hanging, "on the wall it stays as it hangs");

        // Both blocks share one property object, not merely equal ones.
        check(BoosterDisplayBlock.TURN == SlabStandBlock.TURN, "the very turn property of the display");
        helper.succeed();
    }

    // ------------------------------------------------------------------ 3

    /**
     * The slab can only ever be in the slab stand, in the player's INVENTORY,
     * or on the floor as ITEM. Never vanished.
     */
    @GameTest(template = TEMPLATE)
    public static void theSlabAlwaysComesBackOnce(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        final Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        final ItemStack original = slab();

        // 1. A stranger does not take it away, the owner does.
        use(helper, owner, original.copy(), FLOOR, Direction.UP);
        // Without sneaking this click would take the slab back, but the stranger is not the owner.
        click(helper, stranger, AT);
        check(takeInventory(stranger).isEmpty() && ItemStack.matches(stand(helper, AT).slabStack(), original),
                "a stranger cannot take it");
        // The owner's plain click returns the slab to the inventory and removes the block.
        click(helper, owner, AT);
        exactlyTheSlab(takeInventory(owner), original, "taken back");
        check(helper.getBlockState(AT).isAir() && slabDrops(helper).isEmpty(),
                "block gone, nothing dropped besides");

        // 2. Whatever destroys the block, the slab falls out.
        use(helper, owner, original.copy(), FLOOR, Direction.UP);
        // destroyBlock with drops enabled stands in for any breaking of the block.
        level.destroyBlock(helper.absolutePos(AT), true);
        exactlyTheSlab(slabDrops(helper), original, "broken");

        // 3. No floor, no wall: it falls.
        use(helper, owner, original.copy(), FLOOR, Direction.UP);
        // Removing the support must make the stand fall and drop the slab.
        helper.setBlock(FLOOR, Blocks.AIR);
        check(helper.getBlockState(AT).isAir(), "without a floor it falls");
        exactlyTheSlab(slabDrops(helper), original, "floor gone");

        // 4. An explosion does not leave the block standing there either.
        helper.setBlock(FLOOR, Blocks.STONE);
        use(helper, owner, original.copy(), FLOOR, Direction.UP);
        final Vec3 at = Vec3.atCenterOf(helper.absolutePos(AT));
        // Power 1.5 with BLOCK interaction destroys blocks, and the null source means no entity
        // caused the explosion.
        level.explode(null, at.x, at.y, at.z, 1.5f, Level.ExplosionInteraction.BLOCK);
        // Only checks that the stand is gone, since the explosion may leave air or nothing in
        // particular at AT.
        check(!helper.getBlockState(AT).is(ModBlocks.SLAB_STAND.get()), "blown away");
        exactlyTheSlab(slabDrops(helper), original, "explosion");

        // 5. A wall hung on: without the wall, down it goes.
        helper.setBlock(WALL, Blocks.STONE);
        use(helper, owner, original.copy(), WALL, Direction.NORTH);
        check(stand(helper, ON_WALL) != null, "hangs");
        // Removing the wall the stand hangs on must make it drop, just as removing the floor did.
        helper.setBlock(WALL, Blocks.AIR);
        check(helper.getBlockState(ON_WALL).isAir(), "without the wall it falls");
        exactlyTheSlab(slabDrops(helper), original, "wall gone");

        // 6. Replaced by another block: the slab never just vanishes.
        helper.setBlock(FLOOR, Blocks.STONE);
        use(helper, owner, original.copy(), FLOOR, Direction.UP);
        // Overwriting the stand with another block must still drop its slab.
        helper.setBlock(AT, Blocks.GLASS);
        exactlyTheSlab(slabDrops(helper), original, "setblock");
        helper.succeed();
    }

    // ------------------------------------------------------------------ 4

    /**
     * The slab and the owner are saved, loaded back and sent along to the clients.
     */
    @GameTest(template = TEMPLATE)
    public static void savesAndLoads(final GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        final ItemStack original = slab();

        use(helper, owner, original.copy(), FLOOR, Direction.UP);
        // One sneaking click turns the stand once, so TURN is 1 afterwards.
        owner.setShiftKeyDown(true);
        click(helper, owner, AT);

        final SlabStandBlockEntity stand = stand(helper, AT);
        // The full-metadata tag also carries the entity's id, which loadStatic needs to pick the
        // type.
        final CompoundTag tag = stand.saveWithFullMetadata(level.registryAccess());
        check(tag.contains("Item") && tag.hasUUID("Owner") && tag.contains("OwnerName"),
                "fixed keys: " + tag);

        // Builds a separate entity from the tag alone, so the checks below test the saved data,
        // not the live stand.
        final BlockEntity loaded = BlockEntity.loadStatic(
                stand.getBlockPos(), stand.getBlockState(), tag, level.registryAccess());
        check(loaded instanceof SlabStandBlockEntity, "loads as a slab stand");
        final SlabStandBlockEntity again = (SlabStandBlockEntity) loaded;
        check(ItemStack.matches(again.slabStack(), original), "the same slab: " + again.slabStack());
        check(owner.getUUID().equals(again.owner()) && again.ownerName().equals(stand.ownerName()),
                "the same owner");

        // The update tag is what clients receive, and it must include the item so the slab can be
        // drawn.
        final CompoundTag sync = stand.getUpdateTag(level.registryAccess());
        check(sync.contains("Item"), "the client gets the slab to draw it");
        // The turn is kept in the block state, not the entity tag, so it is read from the world.
        check(helper.getBlockState(AT).getValue(SlabStandBlock.TURN) == 1, "turned once (in the block state)");
        helper.succeed();
    }
}
