/*
 * Hangs up to six slabs on a wall-mounted board, each in the place the player aims at. Placement
 * and survival both need a sturdy wall behind the board, and updateShape turns the block to air
 * when that wall is lost. placeAt maps a hit point to a place index for both hanging and taking
 * down, which go through the block entity after an owner check. Removal empties the block entity
 * and drops the slabs unless the owner is a village shop.
 */
package com.obnerel.tcgpacks.grading;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.village.VillageShop;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A board on a wall with six places for slabs, three by two. A slab lands in
 * the place it is aimed at; the owner's bare hand takes the aimed slab down.
 * It hangs on a solid wall only and drops its slabs when the wall goes.
 */
public class SlabWallBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<SlabWallBlock> CODEC = simpleCodec(SlabWallBlock::new);

    /**
     * Each shape is a four-pixel plate on the side toward the wall: facing north, the wall is to
     * the south, so the plate spans z 12 to 16.
     */
    private static final VoxelShape NORTH = Block.box(0, 0, 12, 16, 16, 16);
    private static final VoxelShape SOUTH = Block.box(0, 0, 0, 16, 16, 4);
    private static final VoxelShape WEST = Block.box(12, 0, 0, 16, 16, 16);
    private static final VoxelShape EAST = Block.box(0, 0, 0, 4, 16, 16);

    public SlabWallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** Only against the side of a wall, facing away from it. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        // Clicking a top or bottom face refuses placement.
        if (!face.getAxis().isHorizontal()) return null;
        // The board faces the way the clicked face points: clicking a wall's east face gives
        // FACING east, with the wall to the west.
        BlockState state = defaultBlockState().setValue(FACING, face);
        // Returning null when the wall cannot hold the board stops the placement.
        return state.canSurvive(context.getLevel(), context.getClickedPos()) ? state : null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // The wall is the block behind the board, opposite to FACING.
        BlockPos wall = pos.relative(facing.getOpposite());
        // Only that block's face toward the board has to be sturdy.
        return level.getBlockState(wall).isFaceSturdy(level, wall, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only a change on the wall side is checked; becoming air then runs onRemove, which drops
        // the slabs.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case SOUTH -> SOUTH;
            case WEST -> WEST;
            case EAST -> EAST;
            // North and any other value use the north plate; FACING only ever holds horizontal
            // directions here.
            default -> NORTH;
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SlabWallBlockEntity(pos, state);
    }

    /**
     * The place a point on the front hits: row * 3 + column, columns counted
     * from the left as seen from the front, the top row first.
     */
    public static int placeAt(BlockState state, BlockPos pos, Vec3 hit) {
        // This is left as seen from the front: facing north, the viewer stands to the north
        // looking south, so their left is east.
        Direction left = state.getValue(FACING).getClockWise();
        // along is the hit's offset from the block centre toward that left side, between -0.5 and
        // 0.5.
        double along = (hit.x - (pos.getX() + 0.5)) * left.getStepX()
                + (hit.z - (pos.getZ() + 0.5)) * left.getStepZ();
        // Scaling 0.5 - along to the column count puts the leftmost strip at 0. With three
        // columns, along 0.4 gives floor(0.3) = 0 and along -0.4 gives floor(2.7) = 2. The far
        // edge at -0.5 would give 3 and is clamped to 2.
        int column = Math.max(0, Math.min(SlabWallBlockEntity.COLUMNS - 1,
                (int) Math.floor((0.5 - along) * SlabWallBlockEntity.COLUMNS)));
        // The upper half is row 0 and the lower half row 1, so with three columns a top-right hit
        // lands at 2 and a bottom-left hit at 3.
        int row = hit.y - pos.getY() >= 0.5 ? 0 : 1;
        return row * SlabWallBlockEntity.COLUMNS + column;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set on the server, for a player placer only.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof SlabWallBlockEntity wall) {
            wall.setOwner(player.getUUID());
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Anything that is not a slab falls to the default interaction, which with the main hand
        // is the take-down below.
        if (!SlabWallBlockEntity.isSlab(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof SlabWallBlockEntity wall)) return ItemInteractionResult.FAIL;
        if (!wall.mayManage(player)) {
            // Uses the shelf's not-owner message key.
            player.displayClientMessage(Component.translatable("tcgpacks.store.shelf.not_owner"), true);
            return ItemInteractionResult.CONSUME;
        }
        int place = placeAt(state, pos, hit.getLocation());
        // In creative the wall gets a copy, so the held slab stays; hang returns the place used,
        // or a negative value when none was found.
        int at = wall.hang(player.getAbilities().instabuild ? stack.copy() : stack, place);
        if (at < 0) {
            player.displayClientMessage(Component.translatable("tcgpacks.slab_wall.full"), true);
            return ItemInteractionResult.CONSUME;
        }
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.7f, 1.2f);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof SlabWallBlockEntity wall)) return InteractionResult.PASS;
        if (!wall.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.shelf.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // Takes the slab at the aimed place; an empty stack means that place was free, and the
        // player gets a hint instead.
        ItemStack slab = wall.takeDown(placeAt(state, pos, hit.getLocation()));
        if (slab.isEmpty()) {
            player.displayClientMessage(Component.translatable("tcgpacks.slab_wall.hint")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResult.CONSUME;
        }
        // If the inventory is full, the slab is dropped at the player instead of being lost.
        if (!player.getInventory().add(slab)) {
            player.drop(slab, false);
        }
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.7f, 1.2f);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Runs on the server, and only when the block itself is replaced, not on a facing change
        // of the same block.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof SlabWallBlockEntity wall) {
            // clearAll empties the wall first, so the slabs leave it even when none are dropped.
            List<ItemStack> slabs = wall.clearAll();
            // Slabs of a village-owned shop are not dropped.
            for (ItemStack slab : VillageShop.owns(wall.owner()) ? List.<ItemStack>of() : slabs) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, slab);
            }
        }
        // super then removes the block entity.
        super.onRemove(state, level, pos, newState, moved);
    }
}
