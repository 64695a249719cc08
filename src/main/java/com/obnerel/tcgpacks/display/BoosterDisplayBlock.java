/*
 * Defines the display stand block: its state holds a facing plus a signed offset in 22.5-degree
 * steps, which yaw() turns into degrees and turned() advances by one step, and the outline depends
 * on both. All stock lives in BoosterDisplayBlockEntity. The server-side click handler calls its
 * mayUse, open, takeOne and count, while onRemove drains it with takeAll and drops the result. The
 * block needs center support below and turns to air when that support goes, which runs onRemove
 * and drops any stock.
 */
package com.obnerel.tcgpacks.display;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.Handout;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A booster display stand. Shift-click turns it one step and shows the stock;
 * a plain click opens a sealed box or hands out one pack.
 */
public class BoosterDisplayBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Codec built from the single Properties constructor and returned by codec().
     */
    public static final MapCodec<BoosterDisplayBlock> CODEC = simpleCodec(BoosterDisplayBlock::new);
    /**
     * Extra rotation on top of FACING in 22.5-degree steps: 0, 1 and 2 as they
     * are, 3 meaning one step back (-1).
     */
    public static final IntegerProperty TURN = IntegerProperty.create("turn", 0, 3);
    /**
     * Any nonzero TURN uses this one 14-by-14 square for every angle, so there is no box per
     * angle.
     */
    private static final VoxelShape SHAPE_TURNED = Block.box(1, 0, 1, 15, 6, 15);
    /**
     * Unturned north or south facing: 12 wide on x and 9 deep on z; SHAPE_EW is the same box laid
     * along the other axis.
     */
    private static final VoxelShape SHAPE_NS = Block.box(2, 0, 3.5, 14, 6, 12.5);
    private static final VoxelShape SHAPE_EW = Block.box(3.5, 0, 2, 12.5, 6, 14);

    public BoosterDisplayBlock(Properties properties) {
        super(properties);
        // New blocks start at TURN 0 because placement sets only FACING on this default state.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH).setValue(TURN, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TURN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces back toward the placing player by taking the opposite of their horizontal look
        // direction.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** Yaw in degrees: the facing plus the turn offset. */
    public static float yaw(BlockState state) {
        // Each TURN step adds 22.5 degrees, so a facing with toYRot 90 and TURN 3 gives 90 - 22.5
        // = 67.5 degrees.
        return state.getValue(FACING).toYRot() + offset(state.getValue(TURN)) * 22.5f;
    }

    /** Signed step count of a turn value: 3 reads as -1. */
    private static int offset(int turn) {
        // Keeps the stored range at 0..3 while allowing one step backward, so offsets run -1..2.
        return turn == 3 ? -1 : turn;
    }

    /** The state turned one 22.5-degree step further. */
    public static BlockState turned(BlockState state) {
        // Count in sixteenths of a full turn, step once, then split back into the
        // nearest facing and an offset kept within -1..2.
        int abs = Math.floorMod(state.getValue(FACING).get2DDataValue() * 4 + offset(state.getValue(TURN)) + 1, 16);
        // Adding 1 before dividing assigns the position one step before a facing to that facing:
        // abs 11 gives floorDiv(12, 4) = 3 and rel 11 - 12 = -1.
        int facing = Math.floorMod(Math.floorDiv(abs + 1, 4), 4);
        int rel = abs - facing * 4;
        // abs 15 gives facing floorMod(4, 4) = 0 but rel 15, so a full 16 is subtracted to reach
        // -1; this wrap occurs only next to facing value 0.
        if (rel < -1) {
            rel += 16;
        } else if (rel > 2) {
            rel -= 16;
        }
        // Repeated calls cycle facing value 2 through TURN 0, 1 and 2, then facing 3 with TURN 3,
        // then facing 3 with TURN 0, and so on through all 16 positions.
        return state.setValue(FACING, Direction.from2DDataValue(facing)).setValue(TURN, rel == -1 ? 3 : rel);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BoosterDisplayBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // The animated entity-block render shape means no static block model is drawn, so the
        // block entity's renderer supplies the look.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (state.getValue(TURN) != 0) {
            return SHAPE_TURNED;
        }
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? SHAPE_NS : SHAPE_EW;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block below must support something at the center of its top face.
        return canSupportCenter(level, pos.below(), Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState neighbor,
                                     LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change below can remove support; returning air removes the block, which runs
        // onRemove and drops the stock.
        return dir == Direction.DOWN && !canSurvive(state, level, pos)
            ? Blocks.AIR.defaultBlockState()
            : super.updateShape(state, dir, neighbor, level, pos, neighborPos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The client only reports success; every stock change and message comes from the server
        // branch below.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof BoosterDisplayBlockEntity display)) {
            return InteractionResult.PASS;
        }

        // Shift-click turns the stand when permitted and then always shows status; a sealed box
        // shows a hint because count() is 0 while sealed.
        if (player.isShiftKeyDown()) {
            if (display.mayUse(player)) {
                // Only those allowed to use the display may turn it; anyone sees the stock.
                level.setBlock(pos, turned(state), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.BUNDLE_INSERT, SoundSource.BLOCKS, 0.5f, 1.4f);
            }
            player.displayClientMessage(display.isSealed()
                ? Component.translatable("tcgpacks.display.sealed_hint")
                : Component.translatable("tcgpacks.display.left", display.count(), display.capacity()), true);
            return InteractionResult.CONSUME;
        }

        // A plain click by someone mayUse rejects only shows a red refusal.
        if (!display.mayUse(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.display.not_owner")
                .withStyle(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // Opening takes its own click and the packs are handed out on later clicks; if open()
        // returns false, the click is consumed with no message.
        if (display.isSealed()) {
            if (display.open()) {
                // open() returns true only when set() found the set, so set() is non-null here.
                for (ItemStack top : display.set().box().topperCards(display.set())) {
                    Handout.give(player, top);
                }
                level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 1f, 0.7f);
                level.playSound(null, pos, SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.BLOCKS, 0.6f, 1.3f);
                // count() now reports the packs that open() just rolled.
                player.displayClientMessage(Component.translatable("tcgpacks.display.opened", display.count(), display.kindName()), true);
            }
            return InteractionResult.CONSUME;
        }
        // takeOne removes the last pack seed, or returns an empty stack when no packs remain or
        // the set is unknown.
        ItemStack pack = display.takeOne();
        if (pack.isEmpty()) {
            player.displayClientMessage(Component.translatable("tcgpacks.display.empty"), true);
            return InteractionResult.CONSUME;
        }
        Handout.give(player, pack);
        level.playSound(null, pos, SoundEvents.BUNDLE_REMOVE_ONE, SoundSource.BLOCKS, 0.8f, 1.1f);
        player.displayClientMessage(Component.translatable("tcgpacks.display.took", display.count(), display.capacity()), true);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Drop the remaining stock only when the block is really removed,
        // not when it just changes to another state of itself.
        if (!level.isClientSide && !state.is(newState.getBlock())
            && level.getBlockEntity(pos) instanceof BoosterDisplayBlockEntity display) {
            // takeAll clears the entity and returns a sealed box, an opened box of the remaining
            // packs, or an empty stack.
            ItemStack leftover = display.takeAll();
            if (!leftover.isEmpty()) {
                // Dropped at the block's horizontal center, 0.3 above its base.
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, leftover);
            }
        }
        // super runs last, so the block entity is still present when takeAll is called above.
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        // Pick-block gives a box of the display's set, variant and seed in sealed form, with a
        // null pack list; an empty set id gives nothing.
        return level.getBlockEntity(pos) instanceof BoosterDisplayBlockEntity display && !display.setId().isEmpty()
            ? BoosterBoxItem.stack(display.setId(), display.variant(), display.seed(), null)
            : ItemStack.EMPTY;
    }
}
