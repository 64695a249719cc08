// Stand-in for Minecraft's net.minecraft.world.inventory.ContainerData: a list of ints a menu syncs.
package net.minecraft.world.inventory;

/** Indexed int values synced to the client menu. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
