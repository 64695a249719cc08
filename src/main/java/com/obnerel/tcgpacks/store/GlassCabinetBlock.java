/*
 * Turns to face the player who places it, and records that player as owner through its block
 * entity. Items that GlassCabinetBlockEntity.kind recognises are stocked with insert; other items
 * fall through to the plain-click path. A plain click opens a GlassCabinetMenu for players allowed
 * to manage it, and a crouching click points to the price manager. When the block is really
 * replaced, the cabinet is emptied and its goods are dropped, except those of a village-owned
 * shop.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.village.VillageShop;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleMenuProvider;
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
 * A glass cabinet of six compartments for any sellable goods: cards, boosters
 * and displays. Using goods on it puts them in; a plain click opens it for
 * whoever may manage it.
 */
public class GlassCabinetBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<GlassCabinetBlock> CODEC = simpleCodec(GlassCabinetBlock::new);

    public GlassCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New cabinets default to facing north until placement sets the real direction.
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
        // The front is set opposite to the player's horizontal look, so it faces whoever places
        // it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GlassCabinetBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof GlassCabinetBlockEntity cabinet) {
            // Ownership is set only on the server and only by a player; mayManage later checks it.
            cabinet.setOwner(player.getUUID());
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState,
                            boolean movedByPiston) {
        // Only a change to another block empties the cabinet. A state change of the same block,
        // such as a new facing, keeps the goods.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof GlassCabinetBlockEntity cabinet) {
            // clearAll empties the cabinet in both cases, so for a village-owned shop the cleared
            // goods are discarded instead of dropped.
            List<ItemStack> goods = cabinet.clearAll();
            // Goods of a village-owned shop are not dropped.
            for (ItemStack stack : VillageShop.owns(cabinet.owner()) ? List.<ItemStack>of() : goods) {
                // Each stack drops from the centre of the block.
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            }
        }
        // super runs last because it removes the block entity, which the code above still needs to
        // read.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // For items the cabinet does not take, kind returns null, and the interaction falls
        // through to useWithoutItem.
        Product product = GlassCabinetBlockEntity.kind(stack);
        if (product == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client reports success at once; stocking happens only on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof GlassCabinetBlockEntity cabinet)) return ItemInteractionResult.FAIL;
        // A non-manager gets a message, and the result is still CONSUME, so no other use of the
        // held item follows.
        if (!cabinet.mayManage(player)) {
            player.displayClientMessage(
                    Component.translatable("tcgpacks.store.shelf.not_owner"), true);
            return ItemInteractionResult.CONSUME;
        }
        // In creative mode a copy is passed, so the held stack is left as it was; otherwise the
        // held stack itself goes to insert.
        int moved = cabinet.insert(player.getAbilities().instabuild ? stack.copy() : stack);
        // Zero moved means no compartment had room for this product.
        if (moved == 0) {
            player.displayClientMessage(Component.translatable(
                    "tcgpacks.store.glass_cabinet.no_room", product.name()), true);
            return ItemInteractionResult.CONSUME;
        }
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.8f, 1.0f);
        // The message reports how many were moved and the cabinet's new total for that product.
        player.displayClientMessage(Component.translatable("tcgpacks.store.glass_cabinet.stocked_in",
                moved, product.name(), cabinet.count(product)), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Crouching points to the price manager; a plain click opens the menu.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // openMenu needs a ServerPlayer, so any other player type passes.
        if (!(level.getBlockEntity(pos) instanceof GlassCabinetBlockEntity cabinet)
                || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        // The crouch check comes before the permission check, so anyone crouching gets the
        // price-manager hint.
        if (player.isShiftKeyDown()) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.shelf.prices_at_manager")
                    .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }
        if (!cabinet.mayManage(player)) {
            player.displayClientMessage(
                    Component.translatable("tcgpacks.store.shelf.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // The menu gets the block entity itself, and the block's name is the menu title.
        sp.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new GlassCabinetMenu(id, inventory, cabinet), getName()));
        return InteractionResult.CONSUME;
    }
}
