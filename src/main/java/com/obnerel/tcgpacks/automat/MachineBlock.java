/*
 * Makes a horizontally facing block whose block entity comes from the factory passed to the
 * constructor, so one class serves every machine subclass. On the server, placing the block
 * records the placing player as owner and account, and each tick runs the machine's serverTick. A
 * click opens the block entity as the clicking player's menu. When the block is replaced by a
 * different block, the container's slots spill into the world before the superclass removes the
 * block entity.
 */
package com.obnerel.tcgpacks.automat;

import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The block of either machine, the pack opener or the booster buyer; which
 * one it is comes from the block entity it makes. Whoever places it owns it
 * and only they open it; it works every server tick and drops its slots when
 * broken.
 */
public class MachineBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Called by newBlockEntity each time the block is placed or loaded; it also decides which
     * machine this block is.
     */
    private final BiFunction<BlockPos, BlockState, ? extends MachineBlockEntity> factory;
    private final MapCodec<MachineBlock> codec;

    public MachineBlock(BlockBehaviour.Properties properties,
                        BiFunction<BlockPos, BlockState, ? extends MachineBlockEntity> factory) {
        super(properties);
        this.factory = factory;
        // The codec is built per instance with the factory captured in the lambda, so a block
        // decoded from it makes the same kind of block entity.
        this.codec = simpleCodec(p -> new MachineBlock(p, factory));
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The factory returns the MachineBlockEntity subclass for this machine.
        return factory.apply(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // No ticker on the client, so machine work only ever runs on the server.
        if (level.isClientSide) return null;
        return (l, pos, s, be) -> {
            // The ticker is returned for any block entity type, so the instanceof check skips
            // anything that is not a machine.
            if (be instanceof MachineBlockEntity machine) machine.serverTick();
        };
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only a player placing the block on the server sets an owner; a block placed any other
        // way keeps a null owner and account, so account() returns null.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            machine.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof MachineBlockEntity machine)) return InteractionResult.PASS;
        // The block entity is its own menu provider, so the menu and title come from the machine
        // subclass.
        player.openMenu(machine);
        return InteractionResult.CONSUME;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // state.is(newState.getBlock()) is true when only the state changes, such as a new facing.
        // Slots drop only when the block itself is replaced, and they drop before super.onRemove
        // removes the block entity.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof MachineBlockEntity machine) {
            Containers.dropContents(level, pos, machine);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
