/*
 * The till block carries a RegisterBlockEntity, ticks it only on the server and decides what a
 * click does. A server-side click first asks the entity how many customers are waiting; if anyone
 * is and the player is not crouching, the entity serves them, otherwise the Cashier panel opens
 * for that register. When the till is replaced by a different block, the entity's bin is emptied
 * and each stack dropped at the block's centre before the entity itself is removed.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The till. Customers queue in front of it; a click serves the one at the
 * front, and with nobody waiting (or crouching) opens the register panel.
 * It faces the customers.
 */
public class RegisterBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<RegisterBlock> CODEC = simpleCodec(RegisterBlock::new);

    public RegisterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Faces north until placement sets the real facing.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING has to be declared here, or setting it on any state of this block throws.
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of where the placer looks, so the front turns to the placer: a player
        // looking north places a till facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RegisterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so serverTick only ever runs on the server.
        if (level.isClientSide) return null;
        return (l, pos, s, be) -> {
            // A block entity of any other type at this spot is ignored.
            if (be instanceof RegisterBlockEntity register) register.serverTick();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client only reports success so the hand swings; the work happens in the server's
        // call.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // Any missing piece (not a server level, not a server player, or no register entity here)
        // passes the click on.
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)
                || !(level.getBlockEntity(pos) instanceof RegisterBlockEntity register)) {
            return InteractionResult.PASS;
        }
        // Crouching skips serving, so the panel stays reachable while customers queue.
        if (!player.isShiftKeyDown() && register.waiting(server) > 0) {
            register.serve(sp);
            return InteractionResult.CONSUME;
        }
        Cashier.open(server, sp, register);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // Only a change to another block empties the bin; a new state of the same till, such as
        // another facing, keeps it.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof RegisterBlockEntity register) {
            for (ItemStack stack : register.clearBin()) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        // Called last because it removes the block entity once the block changes, and the bin has
        // to be read before that.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
