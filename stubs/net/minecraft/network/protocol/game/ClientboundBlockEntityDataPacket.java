// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: a block entity's update tag for the client.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** One block entity's update for the client. */
public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
    }

    /** A packet with the block entity's update tag. */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return create(blockEntity, BlockEntity::getUpdateTag);
    }

    public static ClientboundBlockEntityDataPacket create(
            BlockEntity blockEntity, BiFunction<BlockEntity, RegistryAccess, CompoundTag> tagOf) {
        RegistryAccess access = blockEntity.getLevel() == null ? null : blockEntity.getLevel().registryAccess();
        return new ClientboundBlockEntityDataPacket(
                blockEntity.getBlockPos(), blockEntity.getType(), tagOf.apply(blockEntity, access));
    }
}
