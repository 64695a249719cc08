/*
 * Block for one catalog piece that faces one of four horizontal directions and carries a wall flag
 * telling floor from wall mounting. Placement prefers hanging on the clicked side wall, falls back
 * to standing, and for wall-only pieces tries the horizontal look directions in turn. canSurvive
 * and updateShape then keep a wall piece only while the block behind it holds. Outlines are built
 * once in the constructor from the piece's boxes, as eight shapes looked up by facing and flag.
 */
package com.obnerel.tcgpacks.deko;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Ein Deko-Stück aus dem deko.json-Katalog: steht auf dem Boden oder hängt an einer Wand;
 *  an der Wand hält es nur, solange der Block dahinter eine feste Seite hat. */
public class DekoBlock extends HorizontalDirectionalBlock {

    public static final BooleanProperty WALL = BooleanProperty.create("wall");

    private final DekoCatalog.Piece piece;
    /**
     * Each block gets its own codec whose factory rebuilds the block with the same piece, since
     * the piece is not part of the properties.
     */
    private final MapCodec<DekoBlock> codec;
    // je Richtung eine Boden- und eine Wandform, siehe index()
    private final VoxelShape[] shapes = new VoxelShape[8];

    public DekoBlock(DekoCatalog.Piece piece, Properties properties) {
        super(properties);
        this.piece = piece;
        this.codec = simpleCodec(p -> new DekoBlock(piece, p));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            shapes[index(d, false)] = piece.shape(DekoCatalog.FLOOR, d);
            shapes[index(d, true)] = piece.shape(DekoCatalog.WALL, d);
        }
        // Pieces without a floor form start in wall mode.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(WALL, !piece.stands()));
    }

    public DekoCatalog.Piece piece() {
        return piece;
    }

    private static int index(Direction facing, boolean wall) {
        // E.g. EAST has 2D value 3, so its floor shape sits at 6 and its wall shape at 7; the
        // values 0 to 3 fill all eight slots.
        return facing.get2DDataValue() * 2 + (wall ? 1 : 0);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WALL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        LevelReader level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        Direction face = context.getClickedFace();

        // Clicking the side of a block places a hanging piece facing away from that wall, but only
        // if the wall can carry it.
        if (piece.hangs() && face.getAxis().isHorizontal()) {
            BlockState hanging = defaultBlockState().setValue(FACING, face).setValue(WALL, true);
            if (hanging.canSurvive(level, pos)) {
                return hanging;
            }
        }
        if (piece.stands()) {
            return defaultBlockState()
                    .setValue(FACING, context.getHorizontalDirection().getOpposite())
                    .setValue(WALL, false);
        }
        // Reached only for wall-only pieces not placed on a usable side. Each horizontal look
        // direction, nearest first, is tried with the piece facing back toward the player. Null
        // cancels placement when none holds.
        for (Direction look : context.getNearestLookingDirections()) {
            if (look.getAxis().isHorizontal()) {
                BlockState hanging = defaultBlockState()
                        .setValue(FACING, look.getOpposite())
                        .setValue(WALL, true);
                if (hanging.canSurvive(level, pos)) {
                    return hanging;
                }
            }
        }
        return null;
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!state.getValue(WALL)) {
            return true;
        }
        Direction facing = state.getValue(FACING);
        // The support sits opposite the facing: facing NORTH checks the block to the south, whose
        // north side must be sturdy.
        BlockPos behind = pos.relative(facing.getOpposite());
        return level.getBlockState(behind).isFaceSturdy(level, behind, facing);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
            LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Only a change of the supporting neighbour is checked, and a wall piece that lost its
        // hold turns into air.
        if (state.getValue(WALL)
                && direction == state.getValue(FACING).getOpposite()
                && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapes[index(state.getValue(FACING), state.getValue(WALL))];
    }
}
