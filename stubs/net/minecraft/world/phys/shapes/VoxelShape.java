// Stand-in for Minecraft's net.minecraft.world.phys.shapes.VoxelShape: a block shape made of boxes.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape: a union of boxes in block units (0..1). */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    /** The box enclosing every part. */
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB all = boxes.get(0);
        for (AABB box : boxes) all = all.minmax(box);
        return all;
    }

    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    /** The same shape with duplicate boxes dropped. */
    public VoxelShape optimize() {
        List<AABB> kept = new ArrayList<>();
        for (AABB box : boxes) {
            if (!kept.contains(box)) kept.add(box);
        }
        return new VoxelShape(kept);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VoxelShape other && boxes.equals(other.boxes);
    }

    @Override
    public int hashCode() {
        return boxes.hashCode();
    }

    @Override
    public String toString() {
        return "VoxelShape" + boxes;
    }
}
