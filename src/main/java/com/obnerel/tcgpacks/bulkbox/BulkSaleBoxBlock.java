/*
 * Makes the block for a sale box, whose BulkSaleBoxBlockEntity is told the placing player's UUID
 * as owner on the server. A click opens the box's menu only for a player that mayManage accepts;
 * anyone else sees a not-owner message on the action bar. Unlike the plain bulk box, this block
 * spills its slots into the world when it is replaced by a different block, rather than keeping
 * them in the item.
 */
package com.obnerel.tcgpacks.bulkbox;

import com.mojang.serialization.MapCodec;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The bulk sale box: a bulk box in the store, every card in it at one price.
 * Whoever places it owns it; only they may fill it and set the price.
 */
public class BulkSaleBoxBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * A simple codec is enough because the block holds only its properties.
     */
    public static final MapCodec<BulkSaleBoxBlock> CODEC = simpleCodec(BulkSaleBoxBlock::new);

    public BulkSaleBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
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
        // Faces the placer: looking west places it facing east.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed sale box gets its own entity, which holds the cards and the owner.
        return new BulkSaleBoxBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placing the box on the server sets an owner; placed any other way, the box
        // has no owner from here.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof BulkSaleBoxBlockEntity box) {
            box.setOwner(player.getUUID());
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof BulkSaleBoxBlockEntity box)) return InteractionResult.PASS;
        // A refused player still gets CONSUME, so the click ends here without opening anything.
        // The true flag shows the message on the action bar rather than in chat.
        if (!box.mayManage(player)) {
            // The message reuses the store shelf's translation key.
            player.displayClientMessage(Component.translatable("tcgpacks.store.shelf.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        player.openMenu(box);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // Slots drop only when the block becomes a different block, not when only its state
        // changes, and they drop before super.onRemove removes the entity.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof BulkSaleBoxBlockEntity box) {
            // Contents spill as loose stacks; the sale box is not packed into its own item.
            Containers.dropContents(level, pos, box);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
