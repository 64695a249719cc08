// Stand-in for Minecraft's net.minecraft.world.level.block.FenceGateBlock: a fence gate.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/** Stands for a fence gate; it has the vanilla properties and defaults, and no further behaviour. */
public class FenceGateBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    public static final BooleanProperty IN_WALL = BlockStateProperties.IN_WALL;
    public static final MapCodec<FenceGateBlock> CODEC = simpleCodec(FenceGateBlock::new);

    public FenceGateBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(IN_WALL, false));
    }

    @Override
    protected MapCodec<? extends FenceGateBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // This stub's state has no POWERED property, unlike Minecraft's fence gate, which also
        // tracks redstone power.
        builder.add(FACING, OPEN, IN_WALL);
    }
}
