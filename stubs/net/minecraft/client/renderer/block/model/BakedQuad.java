// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: one baked face, four packed vertices.
package net.minecraft.client.renderer.block.model;

import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final Direction direction;
    protected final boolean shade;

    /** The vertices are packed 8 ints each: x, y, z as float bits, colour, u, v as float bits, light, normal. */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.shade = shade;
    }

    public int[] getVertices() {
        return vertices;
    }
}
