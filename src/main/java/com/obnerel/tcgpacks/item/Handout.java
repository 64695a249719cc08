package com.obnerel.tcgpacks.item;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Hands stacks back to a player. */
public final class Handout {

    private Handout() {}

    /** Puts the stack back into the player's inventory; empty stacks are skipped. */
    public static void give(Player player, ItemStack stack) {
        // Whatever does not fit in the inventory is dropped at the player by the vanilla call.
        if (!stack.isEmpty()) player.getInventory().placeItemBackInInventory(stack);
    }
}
