// Stand-in for Minecraft's net.minecraft.world.Clearable: something whose contents can be cleared.
package net.minecraft.world;

/** Something whose contents can be emptied. */
public interface Clearable {
    void clearContent();
}
