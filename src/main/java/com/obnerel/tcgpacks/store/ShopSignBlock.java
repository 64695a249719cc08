/*
 * A shop sign block whose state holds a facing, an open flag and a wall flag. Placement picks a
 * wall-hung state when the clicked side belongs to a block with a sturdy face there, else a floor
 * state facing the placer; canSurvive and updateShape keep that rule later, turning a wall sign
 * into air once its backing face is no longer sturdy. Its ShopSignBlockEntity is ticked on the
 * server, gets the placing player as owner, and receives every click through toggle. OPEN starts
 * false and nothing in this class changes it.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The store's sign. Whoever sets it up owns the store; the owner's click opens
 * or closes it. It stands on the floor, or hangs flat on a solid wall and falls
 * off when the wall goes.
 */
public class ShopSignBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<ShopSignBlock> CODEC = simpleCodec(ShopSignBlock::new);

    /**
     * Starts false in the default state.
     */
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    /** Hangs on the wall behind it; a sign from before walls stands on the floor. */
    public static final BooleanProperty WALL = BooleanProperty.create("wall");

    /**
     * Sizes are in sixteenths of a block: the post is a 10 by 10 column, 15 high, in the middle of
     * the block.
     */
    private static final VoxelShape POST = Block.box(3, 0, 3, 13, 15, 13);
    /**
     * Each wall plate is 14 wide, 12 high and 2 deep, flat against the side opposite its facing: a
     * sign facing north sits at z 14 to 16, on its wall to the south.
     */
    private static final VoxelShape WALL_NORTH = Block.box(1, 2, 14, 15, 14, 16);
    private static final VoxelShape WALL_SOUTH = Block.box(1, 2, 0, 15, 14, 2);
    private static final VoxelShape WALL_WEST = Block.box(14, 2, 1, 16, 14, 15);
    private static final VoxelShape WALL_EAST = Block.box(0, 2, 1, 2, 14, 15);

    public ShopSignBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new sign is standing, closed and facing north until placement picks its state.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(WALL, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All three properties must be declared here, or setting any of them throws.
        builder.add(FACING, OPEN, WALL);
    }

    /** Against the side of a solid wall it hangs there; anywhere else it stands, facing the player. */
    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Clicking a side of a block makes the sign face away from it: clicking the south face of
        // a wall gives FACING south, and canSurvive then looks north, at that same wall.
        Direction face = context.getClickedFace();
        if (face.getAxis().isHorizontal()) {
            BlockState wall = defaultBlockState().setValue(WALL, true).setValue(FACING, face);
            // Without a sturdy face behind, the sign falls through to standing.
            if (wall.canSurvive(context.getLevel(), context.getClickedPos())) return wall;
        }
        // Floor and ceiling clicks, and walls too weak to hold it, give a standing sign turned
        // towards the placer.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // A standing sign survives anywhere.
        if (!state.getValue(WALL)) return true;
        Direction facing = state.getValue(FACING);
        BlockPos behind = pos.relative(facing.getOpposite());
        // Checks the face of the block behind that points back at the sign: for a sign facing
        // east, the east face of the block to its west.
        return level.getBlockState(behind).isFaceSturdy(level, behind, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
                                     LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // Only the wall behind a wall sign holds it.
        if (state.getValue(WALL) && direction == state.getValue(FACING).getOpposite()
                && !state.canSurvive(level, pos)) {
            // The sign turns to air; changes on any other side, or to a standing sign, take the
            // default path.
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // A standing sign has the same post shape whatever its facing.
        if (!state.getValue(WALL)) return POST;
        return switch (state.getValue(FACING)) {
            case SOUTH -> WALL_SOUTH;
            case WEST -> WALL_WEST;
            case EAST -> WALL_EAST;
            // Covers NORTH; FACING is horizontal, so no other case is left.
            default -> WALL_NORTH;
        };
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShopSignBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so serverTick only runs on the server.
        if (level.isClientSide) return null;
        return (l, pos, s, be) -> {
            if (be instanceof ShopSignBlockEntity sign) sign.serverTick();
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only on the server and only when a player places the sign.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof ShopSignBlockEntity sign) {
            sign.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success; the server's call does the work.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ShopSignBlockEntity sign)) return InteractionResult.PASS;
        // Who may open or close the store is left to toggle, which gets the clicking player.
        sign.toggle(player);
        return InteractionResult.CONSUME;
    }
}
