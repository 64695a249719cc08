/*
 * Game tests that put a slab wall against a stone block and drive it through its placement aim,
 * item use, hanging, selling, removal by hand, saving and loading, and losing its support. `place`
 * builds the wall and its support for each test. `aim` gives a hit point over a chosen slot, and
 * that point is fed into `SlabWallBlock.placeAt` or into block hit results. `slab` makes graded
 * slabs that differ by card number and cert, so a sale by product picks out exactly one slab. Each
 * test ends with `succeed`, and any failed `check` aborts it with its message.
 */
package com.obnerel.tcgpacks.grading;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.Product;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The slab wall in the world: slabs land in the slot the player aimed at,
 * only slabs hang, and they come off by sale, by hand, or when the wall falls.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class SlabWallGameTests {
    private SlabWallGameTests() {}

    /**
     * Structure loaded by every test; the class turns prefixing off, so this name is used without
     * the class name in front.
     */
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Position relative to the test structure; helper calls take it as is, while level lookups
     * first pass it through `absolutePos`.
     */
    private static final BlockPos WALL = new BlockPos(8, 2, 6);

    /**
     * Throwing `GameTestAssertException` fails the running test and reports the message.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /**
     * Builds a graded slab of a card from the "base1" set with fixed grade numbers, a fixed
     * grading date and the given cert; the test fails at once if the card number is unknown.
     */
    private static ItemStack slab(int number, long cert) {
        CardData card = CardSets.card("base1", number);
        check(card != null, "no card");
        return GradedCardItem.stack(new Slab(
                CardRef.of(card, Variant.UNLIMITED), 19, 20, 19, 18, 19, false, cert,
                "pgs", LocalDate.of(2003, 5, 17).toEpochDay()));
    }

    /**
     * The stone goes behind the wall, on the side opposite its facing, so the wall has something
     * to hang on; `fallsWithTheWall` later removes exactly this block.
     */
    private static SlabWallBlockEntity place(GameTestHelper helper, Direction facing) {
        helper.setBlock(WALL.relative(facing.getOpposite()), Blocks.STONE);
        helper.setBlock(WALL, ModBlocks.SLAB_WALL.get().defaultBlockState().setValue(SlabWallBlock.FACING, facing));
        SlabWallBlockEntity wall = helper.getBlockEntity(WALL);
        check(wall != null, "no slab wall block entity");
        return wall;
    }

    /**
     * A point on the wall's front face over the given slot.
     */
    private static Vec3 aim(GameTestHelper helper, Direction facing, int col, int row) {
        BlockPos abs = helper.absolutePos(WALL);
        Direction left = facing.getClockWise();
        // Offset of the slot's centre from the block centre, along the facing's clockwise side:
        // column 0 gives 0.5 - 0.5/3 ≈ 0.333, column 1 gives 0, column 2 gives -0.333; the facing
        // step of 0.4 then moves the point out to 0.9, near the front face.
        double along = 0.5 - (col + 0.5) / 3.0;
        // upper half for the top row, lower half for the bottom row
        double y = row == 0 ? 0.75 : 0.25;
        return new Vec3(
                abs.getX() + 0.5 + left.getStepX() * along + facing.getStepX() * 0.4,
                abs.getY() + y,
                abs.getZ() + 0.5 + left.getStepZ() * along + facing.getStepZ() * 0.4);
    }

    /** Every slot, on every face the wall can lean, is where it was aimed. */
    @GameTest(template = TEMPLATE)
    public static void aimedPlaces(GameTestHelper helper) {
        // All four horizontal facings reuse the same position, so the wall is cleared to air at
        // the end of each pass before the next one is placed.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            place(helper, facing);
            BlockState state = helper.getLevel().getBlockState(helper.absolutePos(WALL));
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 3; col++) {
                    int got = SlabWallBlock.placeAt(
                            state, helper.absolutePos(WALL), aim(helper, facing, col, row));
                    // Slots are numbered row by row, three to a row, so row 1, column 2 must come
                    // back as 1 * 3 + 2 = 5.
                    check(got == row * 3 + col,
                            facing + " col " + col + " row " + row + " -> " + got);
                }
            }
            helper.setBlock(WALL, Blocks.AIR);
        }
        helper.succeed();
    }

    /** Hang, count, fill, sell, take down, save, load. */
    @GameTest(template = TEMPLATE)
    public static void hangTakeAndSell(GameTestHelper helper) {
        SlabWallBlockEntity wall = place(helper, Direction.SOUTH);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        BlockPos abs = helper.absolutePos(WALL);
        BlockState state = helper.getLevel().getBlockState(abs);

        // One slab, aimed at the bottom right: it lands there and leaves the hand empty.
        ItemStack s = slab(4, 1001L);
        BlockHitResult hit = new BlockHitResult(aim(helper, Direction.SOUTH, 2, 1), Direction.SOUTH, abs, false);
        owner.setItemInHand(InteractionHand.MAIN_HAND, s);
        // The item is used through the block state, as a player's click would be, so the same
        // stack must end up empty once the slab moves onto the wall.
        state.useItemOn(s, helper.getLevel(), owner, InteractionHand.MAIN_HAND, hit);
        check(!wall.slab(5).isEmpty() && s.isEmpty(), "hung at the bottom right");
        // A negative result from `hang` means it refused; here the refused item is an ungraded
        // card.
        check(wall.hang(CardItem.stack(CardSets.card("base1", 4)), 0) < 0, "a plain card does not hang");

        // Five more fill it.
        for (int i = 0; i < 5; i++) {
            // With -1 as the slot, each of these five calls must succeed while only slot 5 is
            // taken, which brings the wall to six.
            check(wall.hang(slab(10 + i, 2000L + i), -1) >= 0, "more slabs");
        }
        // At six, a further `hang` is refused and `accepts` turns the slab away as well.
        check(wall.count() == 6 && wall.hang(slab(30, 3000L), -1) < 0 && !wall.accepts(slab(31, 3001L)), "full at six");

        // A customer takes one by its product.
        Product kind = Product.ofCard(wall.slab(5));
        check(wall.count(kind) == 1 && !wall.takeOne(kind).isEmpty() && wall.slab(5).isEmpty(), "a customer takes it");

        // Taken down by hand.
        state.useWithoutItem(helper.getLevel(), owner,
                new BlockHitResult(aim(helper, Direction.SOUTH, 0, 0), Direction.SOUTH, abs, false));
        // Column 0, row 0 is slot 0; after the sale and this removal, 6 - 2 = 4 slabs remain.
        check(wall.slab(0).isEmpty() && wall.count() == 4, "taken down by hand");

        // Saved and loaded.
        CompoundTag tag = wall.saveWithFullMetadata(helper.getLevel().registryAccess());
        // A fresh entity at the same position loads the saved tag, and its contents must match the
        // original in count and in slot 1.
        SlabWallBlockEntity again = new SlabWallBlockEntity(abs, state);
        again.loadWithComponents(tag, helper.getLevel().registryAccess());
        check(again.count() == 4 && ItemStack.matches(again.slab(1), wall.slab(1)), "saved and loaded");
        helper.succeed();
    }

    /** The ground goes, the wall goes, and the slabs are dropped with it. */
    @GameTest(template = TEMPLATE)
    public static void fallsWithTheWall(GameTestHelper helper) {
        // Facing east puts the supporting stone on the west side, which is the block removed
        // below.
        SlabWallBlockEntity wall = place(helper, Direction.EAST);
        wall.hang(slab(4, 1L), 0);
        wall.hang(slab(5, 2L), 4);
        // Taking away the support must break the wall itself, so its position has to read as air.
        helper.setBlock(WALL.relative(Direction.WEST), Blocks.AIR);
        check(helper.getLevel().getBlockState(helper.absolutePos(WALL)).isAir(), "it fell off");
        List<ItemStack> drops = new ArrayList<>();
        // Items dropped within two blocks are collected and then discarded, so they do not linger
        // in the test area.
        for (ItemEntity e : helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, new AABB(helper.absolutePos(WALL)).inflate(2.0))) {
            drops.add(e.getItem());
            e.discard();
        }
        // Only graded slabs are counted, so other drops in the area do not change the result;
        // exactly the two hung slabs must be among them.
        check(drops.stream().filter(d -> d.getItem() instanceof GradedCardItem).count() == 2,
                "both slabs drop: " + drops);
        helper.succeed();
    }
}
