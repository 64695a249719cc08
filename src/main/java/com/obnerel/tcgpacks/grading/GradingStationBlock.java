/*
 * Routes every interaction with the station block to its GradingStationBlockEntity, which holds
 * the orders. Using a card submits it and reports the outcome in chat. A bare hand collects ready
 * slabs or shows what is still waiting, and sneaking with a bare hand cycles the service tier. The
 * client side only answers SUCCESS and leaves every change to the server. Breaking and explosions
 * are governed by the orders the block entity holds, and removal drops each stored order's item
 * through clearAll. The date comes from Market.today(level) and feeds both the due-date checks and
 * the offer lines.
 */
package com.obnerel.tcgpacks.grading;

import com.mojang.serialization.MapCodec;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.Protection;
import com.obnerel.tcgpacks.store.StoreTooltips;

import java.time.LocalDate;
import java.util.List;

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
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Sends cards away for grading. Use a card on the station to file an order
 * with a fee and a due date; right-click with an empty hand to collect the
 * finished slabs, shift-right-click to cycle the service tier.
 */
public class GradingStationBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Built by simpleCodec from the properties constructor; codec() hands this same instance back.
     */
    public static final MapCodec<GradingStationBlock> CODEC = simpleCodec(GradingStationBlock::new);

    public GradingStationBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North is only the default; getStateForPlacement sets the real facing.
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
        // Faces the station toward the placer: a player looking north places a station facing
        // south.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new GradingStationBlockEntity(pos, state);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
            TooltipFlag flag) {
        // Item tooltip lines come from the shared store tooltip helper under the grading_station
        // key.
        StoreTooltips.add(tooltip, "grading_station", 3);
    }

    /** Live offer line: fee and wait for the selected tier, or a closed notice. */
    public static Component offerLine(LocalDate today, Grader.Tier tier) {
        // Grader.offer gives null when the tier takes no orders that day, so only the tier name is
        // shown; otherwise the line carries tier, formatted fee and days of wait.
        Grader.Offer offer = Grader.offer(today, tier);
        return offer == null
                ? Component.translatable("tcgpacks.grading.offer_closed", Component.translatable(tier.translationKey()))
                : Component.translatable("tcgpacks.grading.offer",
                        Component.translatable(tier.translationKey()),
                        MoneyAPI.format(offer.fee()), offer.days());
    }

    /**
     * Day, month and year go in as separate arguments, so the translation decides their order.
     */
    private static Component date(LocalDate d) {
        return Component.translatable("tcgpacks.grading.date",
                d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    /** Sending goes per card: the station takes one and issues a dated order. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                               Player player, InteractionHand hand, BlockHitResult hit) {
        // Slabs are checked first so they get a refusal message. Anything that is neither slab nor
        // card passes to the default interaction, so the bare-hand behaviour in useWithoutItem
        // runs instead.
        boolean slab = CardValue.slab(stack) != null;
        if (!slab && CardItem.cardOf(stack) == null) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        // The client only reports success; the block entity is read and changed on the server
        // alone.
        if (level.isClientSide) {
            return ItemInteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof GradingStationBlockEntity station)) {
            return ItemInteractionResult.FAIL;
        }
        if (!(player instanceof ServerPlayer sp)) {
            return ItemInteractionResult.FAIL;
        }
        // A slab is already graded; the click is consumed so nothing else handles it.
        if (slab) {
            player.displayClientMessage(Component.translatable("tcgpacks.grading.already"), true);
            return ItemInteractionResult.CONSUME;
        }
        LocalDate today = Market.today(level);
        // The name is taken before submit, which may shrink the stack to empty and lose it.
        Component name = stack.getHoverName();
        // submit decides the result and, only on SENT, has taken the fee and one card.
        GradingStationBlockEntity.Sent sent = station.submit(sp, stack, today);
        switch (sent.result()) {
            case SENT -> {
                GradingStationBlockEntity.Order o = sent.order();
                level.playSound(null, pos, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 0.8F, 1.0F);
                // The last argument is days left: a due day of 1005 with today at 1000 gives 5.
                sp.sendSystemMessage(Component.translatable("tcgpacks.grading.sent", name,
                        Component.translatable(o.tier().translationKey()),
                        MoneyAPI.format(o.fee()), date(o.dueDate()), o.due() - today.toEpochDay())
                        .withStyle(ChatFormatting.AQUA));
                // Anything short of a toploader may be damaged in transit; warn the sender.
                Protection p = Protection.of(o.card());
                // Warns only when transit damage is switched on in the config and the card is not
                // in a toploader; no protection at all picks the loose message, anything else the
                // sleeve message.
                if (p != Protection.TOPLOADER && Config.GRADING_TRANSIT_DAMAGE.get() > 0) {
                    sp.sendSystemMessage(Component.translatable(p == null
                                    ? "tcgpacks.grading.sent_loose" : "tcgpacks.grading.sent_sleeve")
                            .withStyle(ChatFormatting.GOLD));
                }
            }
            // Shows the current offer line so the player sees the fee they could not pay.
            case NO_MONEY -> player.displayClientMessage(Component.translatable(
                    "tcgpacks.grading.no_money", offerLine(today, station.tier()))
                    .withStyle(ChatFormatting.RED), true);
            // Quotes the configured order limit, which counts orders from all players.
            case FULL -> player.displayClientMessage(Component.translatable(
                    "tcgpacks.grading.full", GradingStationBlockEntity.maxOrders()), true);
            case CLOSED -> player.displayClientMessage(Component.translatable(
                    "tcgpacks.grading.closed", offerLine(today, station.tier())), true);
        }
        // Every result ends here as consumed, including NOT_A_CARD, which has no branch and sends
        // no message.
        return ItemInteractionResult.CONSUME;
    }

    /** Bare hand: nothing to send, so collect what came back. Shift: next tier. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                                Player player, BlockHitResult hit) {
        // Client answers success; collection and tier changes run on the server.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (!(level.getBlockEntity(pos) instanceof GradingStationBlockEntity station)) {
            return InteractionResult.PASS;
        }
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        LocalDate today = Market.today(level);
        // Sneaking only changes the tier. Grader.next gets today's date, and the new tier's offer
        // is shown straight away.
        if (player.isShiftKeyDown()) {
            station.setTier(Grader.next(today, station.tier()));
            player.displayClientMessage(Component.translatable(
                    "tcgpacks.grading.tier_now", offerLine(today, station.tier()))
                    .withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }
        // collect has already removed these orders from the station, so each slab must reach the
        // player. If it doesn't fit in the inventory, it is dropped at the player.
        List<ItemStack> back = station.collect(player, today);
        if (!back.isEmpty()) {
            for (ItemStack slab : back) {
                sp.sendSystemMessage(Component.translatable("tcgpacks.grading.back", slab.getHoverName())
                        .withStyle(ChatFormatting.GOLD));
                if (!player.getInventory().add(slab)) {
                    player.drop(slab, false);
                }
            }
            // One sound for the whole batch, not one per slab.
            level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.6F, 1.4F);
            return InteractionResult.CONSUME;
        }
        // Nothing was ready: a player with no orders gets a hint with the offer, otherwise a count
        // and the earliest due date.
        List<GradingStationBlockEntity.Order> mine = station.ordersOf(player.getUUID());
        if (mine.isEmpty()) {
            sp.sendSystemMessage(Component.translatable("tcgpacks.grading.hint",
                    offerLine(today, station.tier())));
        } else {
            // Starts at Long.MAX_VALUE so the first due day always wins; dues of 1003 and 1001
            // show day 1001 as a date.
            long next = Long.MAX_VALUE;
            for (GradingStationBlockEntity.Order o : mine) {
                next = Math.min(next, o.due());
            }
            player.displayClientMessage(Component.translatable("tcgpacks.grading.waiting",
                    mine.size(), date(LocalDate.ofEpochDay(next))), true);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Other players' pending orders protect the station: only operators, or a
     * player with no one else's orders waiting, may break it.
     */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero progress means mining never advances while someone else's orders are waiting,
        // unless the player has operator permissions.
        if (level.getBlockEntity(pos) instanceof GradingStationBlockEntity station && !station.mayBreak(player)) {
            return 0;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos,
                                        Player player, boolean willHarvest, FluidState fluid) {
        // Server-side check for breaks that skip mining progress. Returning false leaves the block
        // in place, and the message counts the other players' orders.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof GradingStationBlockEntity station
                && !station.mayBreak(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.grading.not_yours",
                    station.ordersOfOthers(player)).withStyle(ChatFormatting.RED), true);
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    /** A station with pending orders can't be blown up. */
    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // Any pending order, whatever its owner, makes the block effectively blast-proof; an empty
        // book falls back to normal resistance.
        if (level.getBlockEntity(pos) instanceof GradingStationBlockEntity station && !station.orders().isEmpty()) {
            return 3_600_000.0F;
        }
        return super.getExplosionResistance(state, level, pos, explosion);
    }

    /**
     * When the block is removed, finished orders drop their slab and waiting
     * orders their original card.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block becomes a different block, not on a state change like facing.
        // Ready orders drop slabs and waiting ones their card, a little above the block's centre.
        if (!state.is(newState.getBlock()) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof GradingStationBlockEntity station) {
            for (ItemStack stack : station.clearAll(Market.today(level))) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5, stack);
            }
        }
        // Called after the drops because the base removal discards the block entity that clearAll
        // reads.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
