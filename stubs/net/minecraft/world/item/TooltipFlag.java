// Stand-in for Minecraft's net.minecraft.world.item.TooltipFlag: normal or advanced tooltips.
package net.minecraft.world.item;

/** Whether tooltips show advanced details. */
public interface TooltipFlag {
    TooltipFlag NORMAL = new Default(false, false);

    /** The plain flag. */
    record Default(boolean advanced, boolean creative) implements TooltipFlag {
    }
}
