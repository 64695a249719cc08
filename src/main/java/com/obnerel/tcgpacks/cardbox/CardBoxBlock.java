/*
 * Keeps loose cards in a block entity, counted by printing, and maps the block's interactions onto
 * it. When a player places it, the server makes that player the owner. Using a card that passes
 * the plain-card check stores it and reports the count, an empty hand opens the box's menu, and
 * both refuse anyone who may not manage the box. The item dropped on breaking, through getDrops in
 * survival and directly in creative, carries the block entity's components, which the tooltip then
 * reads back.
 */
package com.obnerel.tcgpacks.cardbox;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.registry.ModComponents;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The card box: loose cards counted by printing. Using cards on it puts them
 * in, a click opens it for its owner. Broken, it drops itself with every card
 * inside; explosions leave it standing.
 */
public class CardBoxBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * The codec needs only the properties, passed to the one-argument constructor.
     */
    public static final MapCodec<CardBoxBlock> CODEC = simpleCodec(CardBoxBlock::new);

    public CardBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is the default until placement picks a facing.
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
        // The box faces opposite to the placer's view: a player looking east places a box facing
        // west, front toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CardBoxBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is recorded only on the server, only for a player, and only if the block
        // entity exists.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof CardBoxBlockEntity box) {
            box.setOwner(player.getUUID());
        }
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level,
                                              BlockPos pos, Player player, InteractionHand hand,
                                              BlockHitResult hit) {
        // A stack for which plainCard gives null is not one the box takes; the use falls back to
        // the default interaction, which with the main hand is the empty-hand use.
        if (CardBoxBlockEntity.plainCard(stack) == null) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client answers SUCCESS so the hand swings; storing happens only on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof CardBoxBlockEntity box)) {
            return ItemInteractionResult.FAIL;
        }
        // Anyone the box does not let manage it gets a message, and the use ends here with
        // CONSUME.
        if (!box.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.card_box.not_owner"), true);
            return ItemInteractionResult.CONSUME;
        }
        // moved counts the cards stored; zero is read as a full box, and the message quotes the
        // capacity.
        int moved = box.insert(stack);
        if (moved == 0) {
            player.displayClientMessage(Component.translatable("tcgpacks.card_box.full",
                    CardBoxBlockEntity.capacity()), true);
            return ItemInteractionResult.CONSUME;
        }
        // No player is excluded, so everyone nearby hears it.
        level.playSound(null, pos, SoundEvents.BOOK_PAGE_TURN, SoundSource.BLOCKS, 0.6f, 1.2f);
        // Shows the cards moved and the box's total after the insert.
        player.displayClientMessage(Component.translatable("tcgpacks.card_box.stored",
                moved, box.total()), true);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client side only reports success.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // With no box entity, or a player that is not a server player, the click is passed on.
        if (!(level.getBlockEntity(pos) instanceof CardBoxBlockEntity box)
                || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        if (!box.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.card_box.not_owner"), true);
            return InteractionResult.CONSUME;
        }
        // The server menu is built on the live box; the position in the extra data is for the
        // client's side of the menu.
        sp.openMenu(new SimpleMenuProvider(
                        (id, inventory, p) -> new CardBoxMenu(id, inventory, box), getName()),
                buf -> buf.writeBlockPos(pos));
        return InteractionResult.CONSUME;
    }

    /** Explosions leave the box and its cards standing. */
    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // This matches bedrock's blast resistance, so no explosion breaks the box.
        return 3_600_000.0F;
    }

    /** The box drops itself with its cards inside. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Always one box item, never a loot table roll.
        ItemStack item = new ItemStack(this);
        // Without a box in the loot context, the item comes out empty.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof CardBoxBlockEntity box) {
            item.applyComponents(box.collectComponents());
        }
        return List.of(item);
    }

    /** Broken in creative, a box with cards still drops itself with them. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Creative breaking yields no drops, so a box holding cards is dropped here; an empty one
        // is just removed.
        if (!level.isClientSide && player.isCreative()
                && level.getBlockEntity(pos) instanceof CardBoxBlockEntity box && !box.isEmpty()) {
            ItemStack item = new ItemStack(this);
            item.applyComponents(box.collectComponents());
            // Dropped at the block's centre.
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, item);
        }
        // The usual break handling still follows.
        return super.playerWillDestroy(level, pos, state, player);
    }

    /** How many cards of how many printings the item holds. */
    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        CardBoxContents contents = stack.get(ModComponents.CARD_BOX.get());
        // Nothing is added for a missing or empty component.
        if (contents == null || contents.isEmpty()) return;
        // Total cards, then distinct printings: three copies of one card and one of another give 4
        // and 2.
        tooltip.add(Component.translatable("tcgpacks.card_box.contents",
                contents.total(), contents.distinct()).withStyle(ChatFormatting.GRAY));
    }
}
