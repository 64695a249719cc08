// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: the block renderers.
package net.minecraft.client.renderer.block;

public class BlockRenderDispatcher {
    private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

    /**
     * Minecraft's constructor takes the model shaper and block colours; this one takes nothing.
     */
    public BlockRenderDispatcher() {
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }
}
