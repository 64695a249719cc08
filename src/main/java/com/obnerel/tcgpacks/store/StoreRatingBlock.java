/*
 * Runs the store's wall-mounted rating terminal, whose block state holds a facing and a star count
 * the model shows. Placement takes the facing from the clicked side face and needs a sturdy face
 * behind; updateShape turns the block to air when the block behind stops holding it. The static
 * show is how the rest of the store sets the stars and sounds the change, and a click finds the
 * store through StoreManagerBlock.findStore, rescans it and sends the player the sheet built by
 * StoreRating.open.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The rating terminal: a panel on a wall of the store that shows the store's
 * stars, and on a click the rating sheet. It hangs on a solid wall only and
 * falls off when the wall goes.
 */
public class StoreRatingBlock extends HorizontalDirectionalBlock {

    /**
     * Built from the properties constructor and handed back by codec().
     */
    public static final MapCodec<StoreRatingBlock> CODEC = simpleCodec(StoreRatingBlock::new);

    /** The stars shown, 0 to 5. */
    public static final IntegerProperty STARS = IntegerProperty.create("stars", 0, StoreRating.MAX_STARS);

    /**
     * Each shape is a 12 by 10 pixel panel two pixels deep, pressed against the side of the block
     * space where the wall is: facing north, the wall is south, so the panel sits at z 14 to 16.
     */
    private static final VoxelShape NORTH = Block.box(2, 3, 14, 14, 13, 16);
    private static final VoxelShape SOUTH = Block.box(2, 3, 0, 14, 13, 2);
    private static final VoxelShape WEST = Block.box(14, 3, 2, 16, 13, 14);
    private static final VoxelShape EAST = Block.box(0, 3, 2, 2, 13, 14);

    public StoreRatingBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new terminal faces north and shows no stars until show sets them.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(STARS, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be registered here, or setting FACING or STARS on a state would
        // fail.
        builder.add(FACING, STARS);
    }

    /** Only against the side of a wall; it faces away from the wall, into the room. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking the east side of a wall gives EAST, so the panel faces east, into the room,
        // with the wall to its west.
        Direction face = context.getClickedFace();
        // Floor and ceiling clicks give null, which refuses placement.
        if (!face.getAxis().isHorizontal()) return null;
        BlockState state = defaultBlockState().setValue(FACING, face);
        // Checked at placement too, so a panel is never put against a face that cannot hold it.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // The block behind must be sturdy on the face that points at the panel, which is the
        // panel's own facing.
        BlockPos behind = pos.relative(facing.getOpposite());
        return level.getBlockState(behind).isFaceSturdy(level, behind, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only an update from the wall behind can knock the panel off; other neighbours change
        // nothing.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Default covers NORTH, the one horizontal facing not listed.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            default -> NORTH;
        };
    }

    /**
     * Shows {@code stars} on the terminal at {@code pos}; a change from
     * {@code before} chimes up or down.
     */
    public static void show(ServerLevel level, BlockPos pos, int stars, int before) {
        // An unloaded position is skipped, so the call does not pull its chunk in.
        if (!level.isLoaded(pos)) return;
        BlockState state = level.getBlockState(pos);
        // The terminal may have been broken or replaced since the store recorded it.
        if (!(state.getBlock() instanceof StoreRatingBlock)) return;
        // Clamped to the property's range: 7 shows 5, -1 shows 0.
        int shown = Math.max(0, Math.min(StoreRating.MAX_STARS, stars));
        // Written only on a change, which spares block updates when the count holds.
        if (state.getValue(STARS) != shown) {
            level.setBlock(pos, state.setValue(STARS, shown), Block.UPDATE_ALL);
        }
        // Compares the raw values, not the clamped one: 3 to 4 chimes, 4 to 2 plays bass, 6 to 7
        // chimes though both show 5, and equal values stay silent.
        if (stars != before) {
            level.playSound(null, pos, stars > before ? SoundEvents.NOTE_BLOCK_CHIME.value()
                    : SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.6f, 1.0f);
        }
    }

    /** The store whose scan found this terminal, or null. */
    @Nullable
    public static ShopSignBlockEntity findStore(ServerLevel level, BlockPos pos) {
        // Passes a selector that picks the terminals out of each scan's fixtures; which store
        // matches is decided in StoreManagerBlock.findStore.
        return StoreManagerBlock.findStore(level, pos, scan -> scan.fixtures().terminals());
    }

    /** A click rates the store afresh (at most once a second) and shows the sheet. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        // With no store found the player only gets a message and no sheet.
        ShopSignBlockEntity sign = findStore(server, pos);
        if (sign == null) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.manager.no_store"), true);
            return InteractionResult.CONSUME;
        }
        // Runs before the payload is built, so StoreRating.open works from this sign after the
        // rescan.
        sign.scanForClick();
        // Goes to the clicking player only.
        PacketDistributor.sendToPlayer(sp, StoreRating.open(pos, sign));
        return InteractionResult.CONSUME;
    }
}
