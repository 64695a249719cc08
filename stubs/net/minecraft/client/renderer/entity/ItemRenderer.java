// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: draws items in the world; draws nothing here.
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    public ItemRenderer() {
    }

    /**
     * Empty here, so nothing reaches the buffers; Minecraft's draws the item's model.
     */
    public void renderStatic(ItemStack stack, ItemDisplayContext displayContext, int combinedLight,
            int combinedOverlay, PoseStack poseStack, MultiBufferSource bufferSource, @Nullable Level level,
            int seed) {
    }
}
