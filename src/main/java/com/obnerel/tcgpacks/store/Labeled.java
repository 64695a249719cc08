package com.obnerel.tcgpacks.store;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

/**
 * Stock split into compartments, each with an optional product label.
 */
public interface Labeled extends Stock {
    int compartments();
    /**
     * A null label marks an unlabeled compartment.
     */
    @Nullable Product label(int i);
    int count(int i);
    int capacity(int i);
    /**
     * Puts up to amount items of stack into compartment i.
     */
    int insert(int i, ItemStack stack, int amount);
    /** Clears the compartment's label; returns whether it was cleared. */
    boolean clearLabel(int i);
}
