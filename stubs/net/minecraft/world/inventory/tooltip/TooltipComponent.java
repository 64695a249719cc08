// Stand-in for Minecraft's net.minecraft.world.inventory.tooltip.TooltipComponent: extra (image) data of a tooltip.
package net.minecraft.world.inventory.tooltip;

/** Marker for tooltip image data. */
public interface TooltipComponent {
}
