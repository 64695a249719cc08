/*
 * Keeps a block entity that ticks only on the server and records the player who placed the block
 * as its owner. A plain click on the server asks the block entity for a status message and shows
 * it on the action bar. If the block entity has no status, a fixed "no store" message is shown
 * instead.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The customer stop outside a store: while the nearest store of its owner is
 * open, customers turn up here. A click tells how that store is doing.
 */
public class CustomerSpawnBlock extends Block implements EntityBlock {

    /**
     * The codec rebuilds the block from its properties alone, as simpleCodec does.
     */
    public static final MapCodec<CustomerSpawnBlock> CODEC = simpleCodec(CustomerSpawnBlock::new);

    public CustomerSpawnBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CustomerSpawnBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // The client gets no ticker, so the block entity's logic runs only on the server.
        if (level.isClientSide) return null;
        return (l, pos, s, be) -> {
            // The type check guards against a mismatched block entity at this position; any other
            // kind simply does nothing.
            if (be instanceof CustomerSpawnBlockEntity stop) stop.serverTick();
        };
    }

    /** Whoever places a stop owns it. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Ownership is set only on the server and only when a player places the block, so a stop
        // placed by anything else keeps no owner here.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof CustomerSpawnBlockEntity stop) {
            stop.setOwner(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client answers SUCCESS without acting; the server does the actual lookup.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof CustomerSpawnBlockEntity stop)) return InteractionResult.PASS;
        Component status = stop.status();
        // The true flag shows the message on the action bar, not in chat.
        player.displayClientMessage(status != null ? status
                : Component.translatable("tcgpacks.store.stop.no_store"), true);
        return InteractionResult.CONSUME;
    }
}
