/*
 * Makes a block that turns to face whoever places it and, when a player clicks it with an empty
 * hand on the server, passes that player to AuctionNetwork. It calls AuctionNetwork.opened with
 * the desk's position first and only then AuctionNetwork.send with an empty string. The block
 * keeps no state of its own beyond its facing, so all auction data sits behind those two calls.
 */
package com.obnerel.tcgpacks.auction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The auction house's desk. A click opens the house's screen; bids are only
 * taken from players standing at the desk they opened.
 */
public class AuctionBlock extends HorizontalDirectionalBlock {

    /**
     * The codec rebuilds the block from its properties alone, because the block has no other
     * fields.
     */
    public static final MapCodec<AuctionBlock> CODEC = simpleCodec(AuctionBlock::new);

    public AuctionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the fallback; getStateForPlacement replaces it when a player places the
        // block.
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

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placer: a player looking east sets FACING to west.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client reports success so the hand swings at once; the server does the actual work.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Only a ServerPlayer can be sent to over the network, so any other player gets PASS.
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // The desk's position is recorded before anything is sent to the player.
        AuctionNetwork.opened(sp, pos);
        AuctionNetwork.send(sp, "");
        return InteractionResult.CONSUME;
    }
}
