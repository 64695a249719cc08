/*
 * Game tests that run every registered decoration block through placement, breaking, shape checks
 * and wall removal on one shared platform template. Each test takes its list from pieces() and
 * puts the piece at index i on spot(i), so no two pieces in one test share a position. A failed
 * check throws, which ends the test. helper.succeed() is reached only after every piece has
 * passed. place() imitates a player's click on a chosen face, so the block's own placement logic
 * decides the resulting state.
 */
package com.obnerel.tcgpacks.deko;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.registries.DeferredBlock;

/**
 * The decoration pieces are blocks, so they get placed and broken in-world.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("tcgpacks")
public final class DekoGameTests {
    /**
     * The structure name is used exactly as written, because class-name prefixing is turned off on
     * the class.
     */
    private static final String TEMPLATE = "gametest_platform";

    private DekoGameTests() {}

    /**
     * Throwing GameTestAssertException is how a game test fails, and the message becomes the
     * reported reason.
     */
    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new GameTestAssertException(message);
        }
    }

    /** A spot on the platform for each piece, three blocks apart from the next. */
    private static BlockPos spot(int index) {
        // The platform is a grid of 5 columns by 5 rows at height 2. For example, index 7 gives x
        // = 1 + 2*3 = 7 and z = 2 + 1*3 = 5. Index 25 would begin a sixth row, so a catalog with
        // more than 25 pieces fails here.
        check(index < 25, "the platform holds 25 pieces - spread them out");
        return new BlockPos(1 + (index % 5) * 3, 2, 2 + (index / 5) * 3);
    }

    private static List<DeferredBlock<DekoBlock>> pieces() {
        List<DeferredBlock<DekoBlock>> all = DekoBlocks.blocks();
        check(!all.isEmpty(), "no decoration pieces registered");
        // This compares only the counts of registered blocks and catalog entries, not which pieces
        // they are.
        check(all.size() == DekoCatalog.all().size(), "every catalog piece is registered");
        return all;
    }

    /** Places the item as the player would, from the given side of a block. */
    private static boolean place(GameTestHelper helper, Player player, DekoBlock block, BlockPos against,
            Direction face) {
        ItemStack stack = new ItemStack(block.asItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        BlockPos abs = helper.absolutePos(against);
        // The centre of the clicked block is moved half a block toward the face, which lands the
        // hit point on that face. For UP this is the middle of the top surface.
        Vec3 hit = Vec3.atCenterOf(abs).relative(face, 0.5);
        BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, stack,
                new BlockHitResult(hit, face, abs, false));
        // consumesAction() is true only when the item actually placed something.
        return ((BlockItem) stack.getItem()).place(context).consumesAction();
    }

    @GameTest(template = TEMPLATE)
    public static void everyPieceCanBePlaced(GameTestHelper helper) {
        // A survival-mode mock player makes placement follow the normal rules for a player.
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        List<DeferredBlock<DekoBlock>> all = pieces();

        for (int i = 0; i < all.size(); i++) {
            DekoBlock block = all.get(i).get();
            BlockPos pos = spot(i);

            // Standing pieces are placed by clicking the top of the block under their spot, and
            // must end up with WALL false.
            if (block.piece().stands()) {
                // onto the top of the floor
                check(place(helper, player, block, pos.below(), Direction.UP),
                        block.piece().name() + " cannot be placed on the floor");
                BlockState state = helper.getBlockState(pos);
                check(state.is(block) && !state.getValue(DekoBlock.WALL),
                        block.piece().name() + " does not stand: " + state);
            } else {
                // A hang-only piece passes if placement is refused, or if something other than the
                // piece ends up on the spot.
                check(!place(helper, player, block, pos.below(), Direction.UP) || !helper.getBlockState(pos).is(block),
                        block.piece().name() + " hangs only, yet stands on the floor");
            }

            if (block.piece().hangs()) {
                // onto the side of a wall
                BlockPos wall = pos.above().north();
                helper.setBlock(wall, Blocks.STONE);
                check(place(helper, player, block, wall, Direction.SOUTH),
                        block.piece().name() + " cannot be hung on a wall");
                BlockState state = helper.getBlockState(pos.above());
                // FACING must be SOUTH, the clicked face, which means the piece faces away from
                // the wall it hangs on.
                check(state.is(block) && state.getValue(DekoBlock.WALL)
                        && state.getValue(DekoBlock.FACING) == Direction.SOUTH,
                        block.piece().name() + " does not hang facing away from the wall: " + state);
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void breakingDropsItself(GameTestHelper helper) {
        List<DeferredBlock<DekoBlock>> all = pieces();
        for (int i = 0; i < all.size(); i++) {
            DekoBlock block = all.get(i).get();
            BlockPos pos = spot(i);
            // The default state decides whether the piece is set standing or hanging. When WALL is
            // true, the wall goes on the side opposite FACING.
            BlockState state = block.defaultBlockState();
            // hanging pieces need a wall to hang on
            if (state.getValue(DekoBlock.WALL)) {
                helper.setBlock(pos.relative(state.getValue(DekoBlock.FACING).getOpposite()), Blocks.STONE);
            }
            helper.setBlock(pos, state);
            // Passing true makes destroyBlock spawn the block's drops as item entities.
            helper.getLevel().destroyBlock(helper.absolutePos(pos), true);

            List<ItemStack> drops = new ArrayList<>();
            // The box is the block grown by one in each direction. Neighbouring spots are three
            // blocks away, so only this piece's drops fall inside it. The drops are copied and
            // then discarded.
            for (ItemEntity e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(pos)).inflate(1))) {
                drops.add(e.getItem().copy());
                e.discard();
            }
            // Exactly one stack is allowed, holding one item of the piece itself.
            check(drops.size() == 1 && drops.get(0).is(block.asItem()) && drops.get(0).getCount() == 1,
                    block.piece().name() + " drops " + drops);
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void everyStateHasAShape(GameTestHelper helper) {
        // Shapes are queried at a single position for every state, without placing any block
        // there.
        BlockPos pos = helper.absolutePos(spot(0));
        for (DeferredBlock<DekoBlock> holder : pieces()) {
            // Every combination of property values is checked, including WALL and FACING pairs
            // that placement may never produce.
            for (BlockState state : holder.get().getStateDefinition().getPossibleStates()) {
                VoxelShape shape = state.getShape(helper.getLevel(), pos);
                check(!shape.isEmpty(), holder.get().piece().name() + " has no shape in " + state);
                AABB box = shape.bounds();
                // The shape's bounding box must stay within the unit cube of its own block.
                check(box.minX >= 0 && box.minY >= 0 && box.minZ >= 0
                        && box.maxX <= 1 && box.maxY <= 1 && box.maxZ <= 1,
                        holder.get().piece().name() + " shape leaves the block: " + box);
            }
        }
        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void hangingPiecesFallWithTheirWall(GameTestHelper helper) {
        List<DeferredBlock<DekoBlock>> all = pieces();
        int tested = 0;
        for (int i = 0; i < all.size(); i++) {
            DekoBlock block = all.get(i).get();
            // Standing-only pieces are skipped, and their spots stay empty.
            if (!block.piece().hangs()) {
                continue;
            }
            BlockPos pos = spot(i);
            BlockPos wall = pos.north();
            helper.setBlock(wall, Blocks.STONE);
            // The piece is set directly as hanging south from the stone north of it, without going
            // through placement.
            helper.setBlock(pos, block.defaultBlockState().setValue(DekoBlock.WALL, true)
                    .setValue(DekoBlock.FACING, Direction.SOUTH));

            // After the wall is removed the piece must already be air, and this is checked at once
            // with no delay.
            helper.setBlock(wall, Blocks.AIR);
            check(helper.getBlockState(pos).isAir(), block.piece().name() + " still hangs without a wall");
            // Only item entities of this piece's own item count as its drop.
            boolean dropped = !helper.getLevel()
                    .getEntitiesOfClass(ItemEntity.class, new AABB(helper.absolutePos(pos)).inflate(1),
                            e -> e.getItem().is(block.asItem()))
                    .isEmpty();
            check(dropped, block.piece().name() + " did not drop when its wall went");
            tested++;
        }
        // This keeps the test from passing without testing anything when no piece hangs.
        check(tested > 0, "no hanging piece in the catalog");
        helper.succeed();
    }
}
