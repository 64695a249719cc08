package com.obnerel.tcgpacks.village;

import com.obnerel.tcgpacks.store.RegisterBlockEntity;
import com.obnerel.tcgpacks.store.SealedShelfBlock;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Keeps village shop blocks from being broken by players who may not touch them, and from
 * being destroyed by explosions.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class VillageProtection {
    private VillageProtection() {}

    /** Whether a block belongs to a village shop or to a village's register. */
    public static boolean isProtected(LevelAccessor level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only blocks with a block entity, or sealed shelves, can belong to a shop.
        if (!state.hasBlockEntity() && !(state.getBlock() instanceof SealedShelfBlock)) return false;

        BlockEntity be = at(level, pos, state);
        // A register is protected only while it is bound to a village.
        return VillageShop.ownsBlock(be) || (be instanceof RegisterBlockEntity register && register.village() != null);
    }

    // A sealed shelf's block entity lives on its root block.
    private static @Nullable BlockEntity at(LevelAccessor level, BlockPos pos, BlockState state) {
        if (state.getBlock() instanceof SealedShelfBlock) {
            // Shelf blocks other than the root carry no block entity of their own.
            return level.getBlockEntity(SealedShelfBlock.root(pos, state));
        }
        return level.getBlockEntity(pos);
    }

    @SubscribeEvent
    static void onBreak(BlockEvent.BreakEvent event) {
        Player player = event.getPlayer();
        // Breaks with no player, and players allowed to touch the shop, pass unchecked.
        if (player == null || VillageShop.mayTouch(player)) return;
        if (!isProtected(event.getLevel(), event.getPos())) return;

        event.setCanceled(true);
        // Shown on the action bar rather than in chat.
        player.displayClientMessage(
                Component.translatable("tcgpacks.village.protected").withStyle(ChatFormatting.YELLOW), true);
    }

    @SubscribeEvent
    static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        // Only protected positions are dropped; the rest of the blast still breaks blocks.
        event.getAffectedBlocks().removeIf(pos -> isProtected(level, pos));
    }
}
