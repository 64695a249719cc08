/*
 * Card analyzer block. A right-click with an unscanned card charges the configured fee, hands one
 * card to AnalyzerBlockEntity with a due game time, sets WORKING and schedules a block tick.
 * Either that tick or a later empty-hand click runs finishIfDue, which rolls the condition. After
 * that, an empty-hand click from the owner or a permitted player returns the card with a report
 * and clears WORKING. Slabs, and cards that already carry a condition, only print their details.
 * While a card is inside, players who may not take it cannot break the block, and any removal
 * finishes the scan and drops the card.
 */
package com.obnerel.tcgpacks.grading;

import com.mojang.serialization.MapCodec;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.shop.ShopPayment;
import com.obnerel.tcgpacks.store.StoreTooltips;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The card analyzer: pay a fee, put one card in, wait the scan time, then take the card back and get a
 * report of its condition. Slabs and already scanned cards just show their details.
 */
public class AnalyzerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<AnalyzerBlock> CODEC = simpleCodec(AnalyzerBlock::new);
    /**
     * True while a scan is running: start sets it and idle clears it.
     */
    public static final BooleanProperty WORKING = BooleanProperty.create("working");

    /**
     * Box in pixels: 14 wide, 9 tall and 12 deep, leaving a gap on every side.
     */
    public static final VoxelShape SHAPE = Block.box(1, 0, 2, 15, 9, 14);

    public AnalyzerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(WORKING, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, WORKING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The front faces the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new AnalyzerBlockEntity(pos, state);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        StoreTooltips.add(tooltip, "card_analyzer", 3);
    }

    public static long fee() {
        // The config value is scaled by 100 and rounded, e.g. 2.5 gives 250; this amount goes to
        // ShopPayment.take and MoneyAPI.format.
        return Math.round(Config.GRADING_SCAN_FEE.get() * 100);
    }

    public static int ticks() {
        // Seconds are converted to game ticks at 20 per second, e.g. 30 gives 600.
        return Config.GRADING_SCAN_SECONDS.get() * 20;
    }

    public enum Result { STARTED, BUSY, NO_MONEY, NOT_A_CARD, SCANNED_ALREADY }

    /** Charge + accept in one step (takes one card from the stack in survival; creative scans a copy). */
    public static Result start(ServerLevel level, BlockPos pos, ServerPlayer player, ItemStack stack) {
        // A missing or different block entity is reported as NOT_A_CARD, for which useItemOn shows
        // no message.
        if (!(level.getBlockEntity(pos) instanceof AnalyzerBlockEntity analyzer)) return Result.NOT_A_CARD;
        CardData card = CardItem.cardOf(stack);
        if (card == null) return Result.NOT_A_CARD;
        // All checks run before payment, so a rejected card is never charged. Because of this
        // order, a scanned card on a busy analyzer reports SCANNED_ALREADY rather than BUSY.
        if (CardValue.condition(stack) != null) return Result.SCANNED_ALREADY;
        if (analyzer.busy()) return Result.BUSY;
        long fee = fee();
        // With a zero fee, payment is skipped; a null from ShopPayment.take means the player could
        // not pay.
        if (fee > 0 && ShopPayment.take(player, fee) == null) return Result.NO_MONEY;
        // Creative players keep their stack and a one-card copy is scanned; other players lose one
        // card from the held stack.
        ItemStack one = player.getAbilities().instabuild ? stack.copyWithCount(1) : stack.split(1);
        // The due time uses the same ticks() delay as the scheduled tick below, so the tick
        // arrives when the scan is due.
        analyzer.start(one, player.getUUID(), level.getGameTime() + ticks());
        BlockState state = level.getBlockState(pos);
        // WORKING is only written when the current state has that property.
        if (state.hasProperty(WORKING)) level.setBlock(pos, state.setValue(WORKING, true), Block.UPDATE_ALL);
        // The scheduled tick lets tick() finish the scan on time even if no one clicks.
        level.scheduleTick(pos, state.getBlock(), ticks());
        return Result.STARTED;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        Slab slab = CardValue.slab(stack);
        boolean card = CardItem.cardOf(stack) != null;
        // Any other item falls through to the empty-hand interaction.
        if (slab == null && !card) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success; all state changes happen on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel server)) {
            return ItemInteractionResult.FAIL;
        }
        if (slab != null) {
            sp.sendSystemMessage(Component.translatable("tcgpacks.analyzer.slab", stack.getHoverName()));
            sp.sendSystemMessage(GradedCardItem.subsLine(slab.subs()).withStyle(ChatFormatting.GRAY));
            // Slabs are only described and are never scanned.
            return ItemInteractionResult.CONSUME;
        }
        Condition have = CardValue.condition(stack);
        if (have != null) {
            report(sp, stack, have);
            return ItemInteractionResult.CONSUME;
        }
        // SCANNED_ALREADY cannot come back here because conditioned cards were handled above;
        // NOT_A_CARD gets no message.
        switch (start(server, pos, sp, stack)) {
            case STARTED -> {
                level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.4f, 1.8f);
                player.displayClientMessage(Component.translatable("tcgpacks.analyzer.started",
                        MoneyAPI.format(fee()), Config.GRADING_SCAN_SECONDS.get()), true);
            }
            case BUSY -> player.displayClientMessage(Component.translatable("tcgpacks.analyzer.busy"), true);
            case NO_MONEY -> player.displayClientMessage(Component.translatable("tcgpacks.analyzer.no_money",
                    MoneyAPI.format(fee())).withStyle(ChatFormatting.RED), true);
            default -> {}
        }
        // CONSUME is returned even on failure, so the held item's own use does not run afterwards.
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof AnalyzerBlockEntity analyzer)
                || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
        // An idle analyzer answers with a hint showing the fee and the scan time.
        if (!analyzer.busy()) {
            player.displayClientMessage(Component.translatable("tcgpacks.analyzer.hint",
                    MoneyAPI.format(fee()), Config.GRADING_SCAN_SECONDS.get()), true);
            return InteractionResult.CONSUME;
        }
        // finishIfDue also completes a scan that is due but that the scheduled tick has not
        // handled yet.
        if (!analyzer.finishIfDue(level.getGameTime())) {
            // Remaining ticks are rounded up to whole seconds, with a minimum of 1; e.g. 41 ticks
            // left gives (41+19)/20 = 3.
            long left = Math.max(1, (analyzer.until() - level.getGameTime() + 19) / 20);
            player.displayClientMessage(Component.translatable("tcgpacks.analyzer.wait", left), true);
            return InteractionResult.CONSUME;
        }
        // Ownership is checked after finishing, so a click from someone else still completes a due
        // scan.
        if (!analyzer.mayTake(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.analyzer.not_yours"), true);
            return InteractionResult.CONSUME;
        }
        // take clears the card, owner and timer, after which idle drops WORKING.
        ItemStack card = analyzer.take();
        idle(level, pos);
        Condition c = CardValue.condition(card);
        if (c != null) report(sp, card, c);
        // If the inventory is full, the card is dropped at the player instead.
        if (!player.getInventory().add(card)) player.drop(card, false);
        level.playSound(null, pos, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS, 0.6f, 1.2f);
        return InteractionResult.CONSUME;
    }

    public static void report(ServerPlayer player, ItemStack card, Condition c) {
        player.sendSystemMessage(Component.translatable("tcgpacks.analyzer.result", card.getHoverName()));
        for (Component line : Reports.analysis(c)) player.sendSystemMessage(line);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!(level.getBlockEntity(pos) instanceof AnalyzerBlockEntity analyzer)) return;
        // The scan completes here and WORKING is cleared, but the card stays inside until someone
        // takes it.
        if (analyzer.finishIfDue(level.getGameTime())) {
            idle(level, pos);
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.7f, 1.6f);
        }
    }

    private static void idle(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // The state is only written when WORKING is currently true, avoiding a needless block
        // update.
        if (state.hasProperty(WORKING) && state.getValue(WORKING)) {
            level.setBlock(pos, state.setValue(WORKING, false), Block.UPDATE_ALL);
        }
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Zero destroy progress stops players without take rights from mining a busy analyzer.
        if (level.getBlockEntity(pos) instanceof AnalyzerBlockEntity analyzer
                && analyzer.busy() && !analyzer.mayTake(player)) {
            return 0f;
        }
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player,
            boolean willHarvest, FluidState fluid) {
        // Server-side guard for the same rule; returning false keeps the block in place.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof AnalyzerBlockEntity analyzer
                && analyzer.busy() && !analyzer.mayTake(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.analyzer.not_yours")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The block check skips changes within this same block, such as toggling WORKING, so only
        // a real removal finishes the scan and drops the card.
        if (!state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof AnalyzerBlockEntity analyzer
                && level instanceof ServerLevel server && analyzer.busy()) {
            // The condition is rolled before the drop so the dropped card carries one; finishNow
            // does nothing if the scan is already done.
            analyzer.finishNow(server);
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5, analyzer.take());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
