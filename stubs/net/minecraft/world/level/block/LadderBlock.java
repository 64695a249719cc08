// Stand-in for Minecraft's net.minecraft.world.level.block.LadderBlock: a ladder on a wall.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/** Stands for a ladder on a wall; it has the vanilla properties and no further behaviour. */
public class LadderBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final MapCodec<LadderBlock> CODEC = simpleCodec(LadderBlock::new);

    public LadderBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends LadderBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }
}
