// Stand-in for Minecraft's net.minecraft.world.Containers: dropping stacks into the world.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops container contents as item entities. */
public final class Containers {
    private Containers() {
    }

    /** Drops every stack of the container at the block. */
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
        }
    }

    /** Spawns the stack as item entities at the point; the stack is emptied. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        if (stack.isEmpty()) return;
        while (!stack.isEmpty()) {
            int n = Math.min(stack.getCount(), stack.getMaxStackSize());
            ItemEntity entity = new ItemEntity(level, x, y, z, stack.split(n));
            level.addFreshEntity(entity);
        }
    }
}
