/*
 * A block that turns to face whoever places it and, when used with an empty hand on the server,
 * opens a ShopMenu for that player. getMenuProvider builds the server-side menu from unlimited()
 * and counter(). useWithoutItem writes the same two values into the opening buffer, a boolean and
 * then a byte ordinal, for the client side of that menu. Subclasses override unlimited, counter
 * and title to change the shop. The defaults are a limited CRITTERS counter under one fixed
 * translated title.
 */
package com.obnerel.tcgpacks.shop;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The card counter: a horizontal block that opens a {@link ShopMenu}. Subclasses pick the counter,
 * whether it is unlimited and its title.
 */
public class TcgShopBlock extends HorizontalDirectionalBlock {

    /** Which shelves a counter carries. Sent to the client by ordinal. */
    public enum Counter {
        CRITTERS, SPORT, DUEL, ARCANE;

        public static Counter byOrdinal(int ordinal) {
            Counter[] all = values();
            // Out-of-range ordinals, such as 7 or -1 from a bad byte, fall back to CRITTERS
            // instead of throwing.
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : CRITTERS;
        }
    }

    /**
     * simpleCodec calls the properties-only constructor, so the codec always rebuilds a base
     * TcgShopBlock.
     */
    public static final MapCodec<TcgShopBlock> CODEC = simpleCodec(TcgShopBlock::new);
    private static final Component TITLE = Component.translatable("block.tcgpacks.tcg_shop");

    public TcgShopBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // FACING is added in createBlockStateDefinition, and NORTH is the state used when no
        // placement context applies.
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
        // The block faces opposite the player's look direction, so its front turns toward the
        // player. A player looking north places a block facing south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server opens menus; the client just reports success. Both values are read
        // before the lambda so the buffer writer does not call back into the block.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            boolean unlimited = unlimited();
            Counter counter = counter();
            // state.getMenuProvider reaches this block's getMenuProvider below. The buffer must be
            // written in the order the client reads it: the boolean first, then the byte.
            serverPlayer.openMenu(state.getMenuProvider(level, pos),
                    (RegistryFriendlyByteBuf buf) -> {
                        buf.writeBoolean(unlimited);
                        // The ordinal fits in one byte, and Counter.byOrdinal turns it back into a
                        // constant.
                        buf.writeByte(counter.ordinal());
                    });
        }
        // This is SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) {
        boolean unlimited = unlimited();
        Counter counter = counter();
        // The factory runs only when the menu actually opens. ContainerLevelAccess ties the menu
        // to this level and position.
        return new SimpleMenuProvider((id, inventory, player) -> new ShopMenu(id, inventory,
                ContainerLevelAccess.create(level, pos), unlimited, counter), title());
    }

    /** Whether the shop's menu is unlimited; {@code false} by default. */
    protected boolean unlimited() {
        return false;
    }

    /** Which shelves the counter carries. */
    protected Counter counter() {
        return Counter.CRITTERS;
    }

    /** The counter's nameplate. */
    protected Component title() {
        return TITLE;
    }
}
