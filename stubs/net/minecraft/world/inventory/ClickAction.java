// Stand-in for Minecraft's net.minecraft.world.inventory.ClickAction: left or right mouse click on a slot.
package net.minecraft.world.inventory;

/** Primary (left) or secondary (right) click. */
public enum ClickAction {
    PRIMARY,
    SECONDARY
}
