// Stand-in for Minecraft's net.minecraft.world.entity.SlotAccess: read/write access to one stack slot.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** Get and set one stack somewhere. */
public interface SlotAccess {
    boolean set(ItemStack stack);
}
