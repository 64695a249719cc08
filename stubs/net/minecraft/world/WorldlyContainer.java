// Stand-in for Minecraft's net.minecraft.world.WorldlyContainer: a container with per-face slot access.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

/** A container whose slots are reachable per block face. */
public interface WorldlyContainer extends Container {
    int[] getSlotsForFace(Direction side);

    boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side);

    boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side);
}
