// Stand-in for Minecraft's net.minecraft.world.entity.SlotAccess: read/write access to one stack slot.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

/** Get and set one stack somewhere. */
public interface SlotAccess {
    SlotAccess NULL = new SlotAccess() {
        @Override
        public boolean set(ItemStack stack) {
            return false;
        }
    };

    boolean set(ItemStack stack);
}
