// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: one baked face, four packed vertices.
package net.minecraft.client.renderer.block.model;

/** The call the mod makes; the stand-in's models hold no quads, so nothing here runs it. */
public class BakedQuad {
    public int[] getVertices() {
        // Always throws here, where Minecraft's BakedQuad returns its packed vertex data.
        throw new UnsupportedOperationException();
    }
}
