/*
 * Defines a horizontally facing terminal block. When used on the server, it looks for the nearest
 * shop sign whose fixture scan lists the terminal's position among its managers. If none is found,
 * or the player may not manage that store, an action-bar message is shown. Otherwise the packet
 * built by StoreManager.open is sent to the player. The static findStore lookup also accepts other
 * fixture lists from a ShopScan.
 */
package com.obnerel.tcgpacks.store;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.Config;

import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The store's price terminal. It belongs to the store whose room it stands
 * in; a click opens the price sheet for whoever may manage that store.
 */
public class StoreManagerBlock extends HorizontalDirectionalBlock {

    public static final MapCodec<StoreManagerBlock> CODEC = simpleCodec(StoreManagerBlock::new);

    public StoreManagerBlock(BlockBehaviour.Properties properties) {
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
        // Faces opposite the placer's horizontal direction, so the front looks back at the player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The store whose scan found a manager terminal at {@code pos}, or null. */
    @Nullable
    public static ShopSignBlockEntity findStore(ServerLevel level, BlockPos pos) {
        return findStore(level, pos, ShopScan::managers);
    }

    /**
     * The nearest store within the scan radius whose scan lists {@code pos} in
     * the given list of its fixtures, or null.
     */
    @Nullable
    public static ShopSignBlockEntity findStore(ServerLevel level, BlockPos pos,
                                                Function<ShopScan, List<BlockPos>> list) {
        int radius = Config.SCAN_RADIUS.get();
        ShopSignBlockEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        // Chunks to search on each side. With a radius of 32 blocks, (32 >> 4) + 1 = 3, giving a 7
        // by 7 block of chunks around pos.
        int chunkRadius = (radius >> 4) + 1;
        int cx = pos.getX() >> 4;
        int cz = pos.getZ() >> 4;
        for (int x = cx - chunkRadius; x <= cx + chunkRadius; x++) {
            for (int z = cz - chunkRadius; z <= cz + chunkRadius; z++) {
                // getChunkNow yields null for chunks that are not loaded, so signs in those chunks
                // are never found.
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) continue;
                // Iterates a snapshot of the chunk's block entities, so the map can change during
                // the loop without disturbing it.
                for (BlockEntity be : List.copyOf(chunk.getBlockEntities().values())) {
                    if (!(be instanceof ShopSignBlockEntity sign) || be.isRemoved()) continue;
                    double distance = be.getBlockPos().distSqr(pos);
                    // Distances are squared, and the double cast keeps radius * radius from
                    // overflowing int. A sign no closer than the current best is skipped before
                    // its scan is fetched, so on a tie the first sign met is kept.
                    if (distance >= bestDistance || distance > (double) radius * radius) continue;
                    if (list.apply(sign.scan()).contains(pos)) {
                        best = sign;
                        bestDistance = distance;
                    }
                }
            }
        }
        return best;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // The client reports success without sending anything; the lookup and the permission check
        // happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (!(level instanceof ServerLevel server) || !(player instanceof ServerPlayer sp)) {
            return InteractionResult.PASS;
        }
        ShopSignBlockEntity sign = findStore(server, pos);
        if (sign == null) {
            // The true flag shows the message on the action bar rather than in chat.
            player.displayClientMessage(Component.translatable("tcgpacks.store.manager.no_store"), true);
            return InteractionResult.CONSUME;
        }
        if (!sign.mayManage(player)) {
            player.displayClientMessage(
                    Component.translatable("tcgpacks.store.sign.not_owner", sign.ownerName()), true);
            return InteractionResult.CONSUME;
        }
        PacketDistributor.sendToPlayer(sp, StoreManager.open(server, pos, sign));
        return InteractionResult.CONSUME;
    }
}
