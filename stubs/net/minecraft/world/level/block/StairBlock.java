// Stand-in for Minecraft's net.minecraft.world.level.block.StairBlock: a stair block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/** Stands for a stair block; it has the vanilla properties and no further behaviour. */
public class StairBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<StairBlock> CODEC = simpleCodec(StairBlock::new);

    public StairBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends StairBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
