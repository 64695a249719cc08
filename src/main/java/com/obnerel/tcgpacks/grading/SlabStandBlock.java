/*
 * Shows one graded slab kept in a SlabStandBlockEntity, either standing on the floor or hung on a
 * wall. Placement picks FACING and WALL from the clicked face, and canSurvive then checks the
 * block that holds the stand up. updateShape removes the stand when that holder stops supporting
 * it, and onRemove drops any slab still stored. The server handles turning, taking and the title
 * message, while the client only opens a card view for players who may not use the stand.
 */
package com.obnerel.tcgpacks.grading;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.client.ClientHooks;
import com.obnerel.tcgpacks.display.BoosterDisplayBlock;
import com.obnerel.tcgpacks.registry.ModBlocks;

import javax.annotation.Nullable;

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
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Displays a graded slab, standing on the floor or hung on a wall.
 *
 * <p>Crouch-clicking turns a floor stand (owner only) and shows the slab's title. A plain click by the owner takes
 * the slab back and removes the stand; anyone else gets a view of the card instead.
 */
public class SlabStandBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<SlabStandBlock> CODEC = simpleCodec(SlabStandBlock::new);
    /**
     * Shares BoosterDisplayBlock's TURN property, so that class's yaw and turned helpers can read
     * and change this block's states.
     */
    public static final IntegerProperty TURN = BoosterDisplayBlock.TURN;
    public static final BooleanProperty WALL = BooleanProperty.create("wall");

    /** Render scale of the slab item. */
    public static final float SCALE = 0.42f;
    /** Render heights of the slab on a floor stand and on a wall. */
    public static final float STAND_Y = 1.0f;
    public static final float WALL_Y = 4.6f;
    /** Render offset of the slab from the wall. */
    public static final float WALL_GAP = 0.6f;

    /**
     * Boxes are in sixteenths of a block. A floor stand is 7 wide and 3 deep, swapped between the
     * two boxes by FACING's axis, and any nonzero TURN uses the 8 by 8 square instead.
     */
    private static final VoxelShape STAND_NS = Block.box(4.5, 0, 6.5, 11.5, 8, 9.5);
    private static final VoxelShape STAND_EW = Block.box(6.5, 0, 4.5, 9.5, 8, 11.5);
    private static final VoxelShape STAND_TURNED = Block.box(4, 0, 4, 12, 8, 12);
    /**
     * Each wall plate sits against the side opposite FACING. For example, a NORTH plate spans z
     * 14.5 to 16, flush with the block to its south, which is the one canSurvive checks.
     */
    private static final VoxelShape WALL_NORTH = Block.box(4.5, 4, 14.5, 11.5, 12, 16);
    private static final VoxelShape WALL_SOUTH = Block.box(4.5, 4, 0, 11.5, 12, 1.5);
    private static final VoxelShape WALL_EAST = Block.box(0, 4, 4.5, 1.5, 12, 11.5);
    private static final VoxelShape WALL_WEST = Block.box(14.5, 4, 4.5, 16, 12, 11.5);

    public SlabStandBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(TURN, 0)
                .setValue(WALL, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TURN, WALL);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Clicking a top face gives a floor stand facing back toward the player. Clicking a side
        // gives a wall plate facing out of that side. Clicking an underside returns null, so
        // nothing is placed.
        Direction face = ctx.getClickedFace();
        BlockState state;
        if (face == Direction.UP) {
            state = defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
        } else if (face.getAxis().isHorizontal()) {
            state = defaultBlockState().setValue(FACING, face).setValue(WALL, true);
        } else {
            return null;
        }
        // Also returns null when the chosen support is missing, so a stand is never placed
        // unsupported.
        return state.canSurvive(ctx.getLevel(), ctx.getClickedPos()) ? state : null;
    }

    public static float yaw(BlockState state) {
        return BoosterDisplayBlock.yaw(state);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SlabStandBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // No baked block model is drawn, so the block entity renderer must draw the whole stand.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        if (state.getValue(WALL)) {
            return switch (state.getValue(FACING)) {
                case SOUTH -> WALL_SOUTH;
                case EAST -> WALL_EAST;
                case WEST -> WALL_WEST;
                default -> WALL_NORTH;
            };
        }
        if (state.getValue(TURN) != 0) return STAND_TURNED;
        return state.getValue(FACING).getAxis() == Direction.Axis.Z ? STAND_NS : STAND_EW;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!state.getValue(WALL)) {
            // A floor stand needs the centre of the top face of the block below to give support.
            return Block.canSupportCenter(level, pos.below(), Direction.UP);
        }
        Direction facing = state.getValue(FACING);
        BlockPos wall = pos.relative(facing.getOpposite());
        // For a NORTH wall stand the holder is the block to the south, and that block's north face
        // must be sturdy.
        return level.getBlockState(wall).isFaceSturdy(level, wall, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction dir, BlockState nbr, LevelAccessor level,
                                     BlockPos pos, BlockPos nbrPos) {
        // Only a change on the holding side can remove the stand: DOWN for a floor stand, behind
        // FACING for a wall plate. Turning the stand into air makes onRemove drop the stored slab.
        Direction holder = state.getValue(WALL) ? state.getValue(FACING).getOpposite() : Direction.DOWN;
        if (dir == holder && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, dir, nbr, level, pos, nbrPos);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof SlabStandBlockEntity stand)) return InteractionResult.PASS;
        // The client always reports SUCCESS. The card view opens only for a plain click by a
        // player who may not use the stand, and mayUse here depends on the owner having reached
        // the client in the update tag. The dist check keeps ClientHooks from being called outside
        // a client.
        if (level.isClientSide) {
            if (!player.isShiftKeyDown() && !stand.mayUse(player) && FMLEnvironment.dist.isClient()) {
                Slab slab = stand.slab();
                if (slab != null && slab.card().resolve() != null) {
                    ClientHooks.showCard(slab.card().resolve(), slab.card().variantOrUnlimited(),
                            slab.misprintKind());
                }
            }
            return InteractionResult.SUCCESS;
        }

        if (player.isShiftKeyDown()) {
            // Only floor stands turn; a crouch-click on a wall plate still shows the title. The
            // next TURN value comes from BoosterDisplayBlock.turned.
            if (stand.mayUse(player) && !state.getValue(WALL)) {
                level.setBlock(pos, BoosterDisplayBlock.turned(state), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.CALCITE_HIT, SoundSource.BLOCKS, 0.6F, 1.6F);
            }
            Component title = stand.title();
            if (title != null) player.displayClientMessage(title, true);
            return InteractionResult.CONSUME;
        }

        // Players who may not use the stand get nothing on the server, since their card view was
        // handled client-side.
        if (!stand.mayUse(player)) return InteractionResult.CONSUME;

        // The slab is taken before the block is set to air, so the take in onRemove finds the
        // stand empty and the slab is not dropped twice.
        ItemStack slab = stand.take();
        if (slab.isEmpty()) return InteractionResult.CONSUME;
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // When the inventory cannot hold the slab, it is dropped by the player instead.
        if (!player.getInventory().add(slab)) {
            player.drop(slab, false);
        }
        level.playSound(null, pos, SoundEvents.CALCITE_BREAK, SoundSource.BLOCKS, 0.6F, 1.4F);
        player.displayClientMessage(Component
                .translatable("tcgpacks.slab_stand.taken").withStyle(ChatFormatting.GRAY), true);
        return InteractionResult.CONSUME;
    }

    /** When the block is removed or replaced by another block, the stored slab drops out. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A replacement by the same block, such as the TURN change made by a crouch-click, keeps
        // the slab. Any other replacement, or the block being removed, drops it.
        if (!level.isClientSide && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof SlabStandBlockEntity stand) {
            ItemStack slab = stand.take();
            if (!slab.isEmpty()) {
                // The slab drops at the middle of the block, 0.3 above its floor.
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.3, pos.getZ() + 0.5, slab);
            }
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos, Player player) {
        if (level.getBlockEntity(pos) instanceof SlabStandBlockEntity stand) {
            // Pick-block yields a copy of the stored slab, not the stand, so the stack inside the
            // stand stays unchanged. An empty stand yields an empty stack.
            return stand.slabStack().copy();
        }
        return ItemStack.EMPTY;
    }

    @Nullable
    public static BlockState placement(BlockPlaceContext ctx) {
        // Runs the registered stand's placement rules without a block instance, returning null
        // wherever getStateForPlacement would refuse.
        return ModBlocks.SLAB_STAND.get().getStateForPlacement(ctx);
    }
}
