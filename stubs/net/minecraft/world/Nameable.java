// Stand-in for Minecraft's net.minecraft.world.Nameable: something with a (possibly custom) name.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/** Something with a name. */
public interface Nameable {
    Component getName();

    default Component getDisplayName() {
        return getName();
    }
}
