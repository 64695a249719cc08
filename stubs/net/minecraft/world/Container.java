// Stand-in for Minecraft's net.minecraft.world.Container: a fixed-size list of item stacks.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A fixed number of item slots. */
public interface Container extends Clearable {
    int DEFAULT_DISTANCE_BUFFER = 4;

    int getContainerSize();

    boolean isEmpty();

    ItemStack getItem(int slot);

    ItemStack removeItem(int slot, int amount);

    ItemStack removeItemNoUpdate(int slot);

    void setItem(int slot, ItemStack stack);

    default int getMaxStackSize() {
        return 99;
    }

    default int getMaxStackSize(ItemStack stack) {
        return Math.min(getMaxStackSize(), stack.getMaxStackSize());
    }

    void setChanged();

    boolean stillValid(Player player);

    default void startOpen(Player player) {
    }

    default void stopOpen(Player player) {
    }

    default boolean canPlaceItem(int slot, ItemStack stack) {
        return true;
    }

    /** True while the block entity is in place and the player is near it. */
    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player) {
        return stillValidBlockEntity(blockEntity, player, DEFAULT_DISTANCE_BUFFER);
    }

    static boolean stillValidBlockEntity(BlockEntity blockEntity, Player player, int distance) {
        var level = blockEntity.getLevel();
        var pos = blockEntity.getBlockPos();
        if (level == null || level.getBlockEntity(pos) != blockEntity) return false;
        return player.canInteractWithBlock(pos, distance);
    }
}
