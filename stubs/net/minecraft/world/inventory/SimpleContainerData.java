// Stand-in for Minecraft's net.minecraft.world.inventory.SimpleContainerData: an int array as container data.
package net.minecraft.world.inventory;

/** Container data backed by an int array. */
public class SimpleContainerData implements ContainerData {
    private final int[] ints;

    public SimpleContainerData(int size) {
        this.ints = new int[size];
    }

    @Override
    public int get(int index) {
        return ints[index];
    }

    @Override
    public void set(int index, int value) {
        ints[index] = value;
    }

    @Override
    public int getCount() {
        return ints.length;
    }
}
