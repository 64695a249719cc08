// Stand-in for Minecraft's net.minecraft.world.MenuProvider: something that names and builds a menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuConstructor;

/** Builds a menu and names its screen. */
public interface MenuProvider extends MenuConstructor {
    Component getDisplayName();
}
