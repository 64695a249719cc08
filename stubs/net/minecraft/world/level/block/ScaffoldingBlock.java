// Stand-in for Minecraft's net.minecraft.world.level.block.ScaffoldingBlock: a scaffolding block.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/** Stands for a scaffolding block; it has the vanilla properties and defaults, and no further behaviour. */
public class ScaffoldingBlock extends Block {
    public static final IntegerProperty DISTANCE = BlockStateProperties.STABILITY_DISTANCE;
    public static final BooleanProperty BOTTOM = BlockStateProperties.BOTTOM;
    public static final MapCodec<ScaffoldingBlock> CODEC = simpleCodec(ScaffoldingBlock::new);

    public ScaffoldingBlock(Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(DISTANCE, 7).setValue(BOTTOM, false));
    }

    @Override
    protected MapCodec<? extends ScaffoldingBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DISTANCE, BOTTOM);
    }
}
