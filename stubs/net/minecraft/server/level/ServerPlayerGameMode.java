// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: how a server player breaks and uses blocks.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A server player's game mode and its block breaking and using, with the events Minecraft posts. */
public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    /** Sets the mode and the abilities that go with it; false if it already was that mode. */
    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        mode.updatePlayerAbilities(player.getAbilities());
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer.isCreative();
    }

    public void tick() {
    }

    /**
     * The player breaks the block at {@code pos}: BreakEvent first (cancelled: nothing happens), then the block
     * is removed; outside creative it drops what it drops when the player can harvest it.
     */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.serverLevel();
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        if (gameModeForPlayer.isBlockPlacingRestricted()) return false;
        BlockEntity blockEntity = level.getBlockEntity(pos);
        Block block = state.getBlock();
        if (isCreative()) {
            block.onDestroyedByPlayer(state, level, pos, player, false, level.getFluidState(pos));
            return true;
        }
        ItemStack tool = player.getMainHandItem();
        ItemStack used = tool.copy();
        boolean canHarvest = !state.requiresCorrectToolForDrops() || tool.isCorrectToolForDrops(state);
        boolean removed = block.onDestroyedByPlayer(state, level, pos, player, canHarvest, level.getFluidState(pos));
        if (removed && canHarvest) block.playerDestroy(level, player, pos, state, blockEntity, used);
        return true;
    }

    /**
     * The player uses the stack in {@code hand} on a block: RightClickBlock first (cancelled: its result), then
     * the block's useItemOn, then (main hand, passed on) its useWithoutItem, then the item's useOn.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
                                       BlockHitResult hit) {
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (gameModeForPlayer == GameType.SPECTATOR) {
            MenuProvider provider = state.getMenuProvider(level, pos);
            if (provider == null) return InteractionResult.PASS;
            player.openMenu(provider);
            return InteractionResult.SUCCESS;
        }
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        boolean hasItems = !player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty();
        if (!(player.isSecondaryUseActive() && hasItems)) {
            ItemInteractionResult result = state.useItemOn(player.getItemInHand(hand), level, player, hand, hit);
            if (result.consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && hand == InteractionHand.MAIN_HAND) {
                InteractionResult plain = state.useWithoutItem(level, player, hit);
                if (plain.consumesAction()) return plain;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        UseOnContext context = new UseOnContext(player, hand, hit);
        if (isCreative()) {
            int count = stack.getCount();
            InteractionResult result = stack.useOn(context);
            stack.setCount(count);
            return result;
        }
        return stack.useOn(context);
    }

    /** The player uses the stack in {@code hand} in the air. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        if (player.getCooldowns().isOnCooldown(stack.getItem())) return InteractionResult.PASS;
        var result = stack.use(level, player, hand);
        ItemStack after = result.getObject();
        if (after != stack) player.setItemInHand(hand, after);
        return result.getResult();
    }
}
