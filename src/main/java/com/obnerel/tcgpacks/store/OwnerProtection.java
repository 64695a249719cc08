package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.pallet.PalletTopBlock;
import com.obnerel.tcgpacks.village.VillageProtection;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Owned store furniture may only be broken by its owner (or a creative player or
 * operator): {@link #onBreak} cancels other players' breaks, and {@link #mayBreak}
 * answers the same question for any caller.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class OwnerProtection {
    private OwnerProtection() {}

    /** Is the block at {@code pos} the player's own to tear down — or nobody's? */
    public static boolean mayBreak(LevelAccessor level, BlockPos pos, Player player) {
        // Creative players and permission level 2 or higher pass before the block is even read.
        if (player.isCreative() || player.hasPermissions(2)) return true;
        BlockState state = level.getBlockState(pos);
        // Blocks without a block entity are unowned. The exception is sealed shelf and pallet top
        // parts, which hold none but resolve to one through owner().
        if (!state.hasBlockEntity() && !(state.getBlock() instanceof SealedShelfBlock)
                && !(state.getBlock() instanceof PalletTopBlock)) return true;
        BlockEntity be = owner(level, pos, state);
        // A missing or non-Owned block entity never blocks a break.
        return !(be instanceof Owned owned) || owned.mayManage(player);
    }

    /**
     * The block entity that owns this position: a sealed shelf part asks its root,
     * a pallet's top part asks the base its column stands on.
     */
    @Nullable
    private static BlockEntity owner(LevelAccessor level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof SealedShelfBlock)
            return level.getBlockEntity(SealedShelfBlock.root(pos, state));
        if (state.getBlock() instanceof PalletTopBlock)
            return level.getBlockEntity(pos.below(state.getValue(PalletTopBlock.PART)));
        return level.getBlockEntity(pos);
    }

    @SubscribeEvent
    static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // A break another listener already cancelled, or one with no player, is left alone.
        if (event.isCanceled() || player == null) return;
        // Village-protected blocks are left to their own rule.
        if (VillageProtection.isProtected(event.getLevel(), event.getPos())) return;
        if (mayBreak(event.getLevel(), event.getPos(), player)) return;
        event.setCanceled(true);
        // The true flag shows the message above the hotbar instead of in chat.
        player.displayClientMessage(Component.translatable("tcgpacks.store.not_yours_break")
                .withStyle(ChatFormatting.RED), true);
    }
}
