// Stand-in for Minecraft's net.minecraft.world.Nameable: something with a (possibly custom) name.
package net.minecraft.world;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;

/** Something with a name. */
public interface Nameable {
    Component getName();

    default boolean hasCustomName() {
        return getCustomName() != null;
    }

    default Component getDisplayName() {
        return getName();
    }

    @Nullable
    default Component getCustomName() {
        return null;
    }
}
