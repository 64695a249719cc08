// Stand-in for NeoForge's net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: mods add items to a creative tab.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus for each creative tab as it is filled; listeners add stacks. */
public final class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    /** Adds a stack to the tab. */
    public void accept(ItemStack stack) {
        if (stack.isEmpty()) {
            throw new IllegalArgumentException("empty stack added to creative tab " + tabKey);
        }
        entries.add(stack);
    }

    /** Adds one of the item to the tab. */
    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    /** Host side: the stacks added so far. */
    public List<ItemStack> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
