/*
 * Client renderer that draws each slab hanging on a slab wall, and registers itself through the
 * nested `Setup` class on the client mod bus. The pose is turned about the block centre to match
 * the wall's `FACING`. Each non-empty slot index is then split into a column and a row, and the
 * slab is drawn over that row's ledge, tilted back and scaled down. Every slab gets its own push
 * and pop inside the outer pair, so offsets from one slot never carry over to the next.
 */
package com.obnerel.tcgpacks.grading.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.grading.SlabWallBlock;
import com.obnerel.tcgpacks.grading.SlabWallBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * The slabs hung on a slab wall: up to six, in two rows of three, each one
 * leaning slightly back. Only the slabs are drawn here; the wall itself is
 * the block model.
 */
public class SlabWallRenderer implements BlockEntityRenderer<SlabWallBlockEntity> {

    /**
     * Uniform scale for each slab as an item model, applied after the tilt.
     */
    private static final float SCALE = 0.4f;

    /**
     * Height of each row's ledge, in pixels: row 0 is the top ledge, row 1
     * the bottom one.
     */
    static final float[] LEDGE_Y = {9f, 1.5f};

    public SlabWallRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(SlabWallBlockEntity wall, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        var facing = wall.getBlockState().getValue(SlabWallBlock.FACING);
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Turns the model space by 180 minus the facing's yaw about the block centre, so the local
        // front lines up with the facing.
        pose.mulPose(Axis.YP.rotationDegrees(180f - facing.toYRot()));
        pose.translate(-0.5, 0.0, -0.5);

        for (int index = 0; index < SlabWallBlockEntity.PLACES; index++) {
            ItemStack slab = wall.slab(index);
            if (slab.isEmpty()) continue;
            // Index runs row by row: with three columns, slot 5 is column 2, row 1.
            int column = index % SlabWallBlockEntity.COLUMNS;
            int row = index / SlabWallBlockEntity.COLUMNS;
            // Evenly spaced across the block.
            float x = 1.0f - (column + 0.5f) / SlabWallBlockEntity.COLUMNS;

            pose.pushPose();
            // Lifted 3.2 pixels above the row's ledge and placed near the back of the block in the
            // turned space.
            pose.translate(x, (LEDGE_Y[row] + 3.2f) / 16.0f, 0.88125f);
            // A small negative turn about X tilts each slab slightly back against the wall.
            pose.mulPose(Axis.XP.rotationDegrees(-6f));
            pose.scale(SCALE, SCALE, SCALE);
            Minecraft.getInstance().getItemRenderer().renderStatic(slab, ItemDisplayContext.FIXED, light, overlay,
                    pose, buffers, wall.getLevel(), (int) wall.getBlockPos().asLong() + index);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Registers the renderer for the slab wall block entity type when client renderers are
     * registered.
     */
    @EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
    static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            event.registerBlockEntityRenderer(ModBlockEntities.SLAB_WALL.get(), SlabWallRenderer::new);
        }
    }
}
