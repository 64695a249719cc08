/*
 * Client renderer for the slab stand block entity, hooked up through client mod bus events that
 * register two standalone holder models and the renderer itself. Each frame it rotates the pose
 * about the block centre by the stand's yaw, draws the floor or wall holder model according to the
 * `WALL` property, and then draws the stand's slab item, scaled, at a height taken from the block
 * class for that mode. The pose is pushed once and popped at the end, so nothing from this frame
 * leaks into later drawing.
 */
package com.obnerel.tcgpacks.grading.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.grading.SlabStandBlock;
import com.obnerel.tcgpacks.grading.SlabStandBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * The slab stand: its holder model, standing on the floor or hanging on a
 * wall, with the stand's slab drawn on it.
 */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public class SlabStandRenderer implements BlockEntityRenderer<SlabStandBlockEntity> {

    /**
     * Holder model for a stand on the floor; it and `LEDGE` are loaded only because
     * `registerModels` adds them as standalone models.
     */
    private static final ModelResourceLocation FOOT = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "block/slab_stand"));
    // The holder model used when the stand hangs on a wall.
    private static final ModelResourceLocation LEDGE = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "block/slab_stand_wall"));

    public SlabStandRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * Without this registration the model manager gives back its missing model for these
     * locations, and `render` then skips the holder.
     */
    @SubscribeEvent
    static void registerModels(ModelEvent.RegisterAdditional event) {
        event.register(FOOT);
        event.register(LEDGE);
    }

    @SubscribeEvent
    static void registerRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.SLAB_STAND.get(), SlabStandRenderer::new);
    }

    @Override
    public void render(SlabStandBlockEntity stand, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        var state = stand.getBlockState();
        boolean wall = state.getValue(SlabStandBlock.WALL);
        pose.pushPose();
        // Rotation about the block centre: move to the centre, turn by 180 minus the stand's yaw,
        // and move back, so the model keeps its block bounds.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180f - SlabStandBlock.yaw(state)));
        pose.translate(-0.5, 0.0, -0.5);

        var models = Minecraft.getInstance().getModelManager();
        var holder = models.getModel(wall ? LEDGE : FOOT);
        // A model that failed to load is skipped, leaving only the slab to be drawn.
        if (holder != models.getMissingModel()) {
            var blocks = Minecraft.getInstance().getBlockRenderer();
            // Fixed seed, so the render types chosen for the model stay the same from frame to
            // frame.
            var randomSource = RandomSource.create(42L);
            for (RenderType type : holder.getRenderTypes(state, randomSource, ModelData.EMPTY)) {
                // Block render types are converted to entity render types, because drawing here
                // goes into the block entity's buffers and not the chunk mesh.
                blocks.getModelRenderer().renderModel(pose.last(),
                        buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false)),
                        state, holder, 1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, type);
            }
        }

        ItemStack slab = stand.slabStack();
        if (!slab.isEmpty()) {
            // Added to the ledge or stand height in pixels; dividing by 16 then gives the height
            // in block units.
            float half = 3.36f;
            if (wall) {
                // On the wall the slab sits on the ledge, close to the back.
                pose.translate(0.5, (SlabStandBlock.WALL_Y + half) / 16.0, 0.9624999985098839);
            } else {
                pose.translate(0.5, (SlabStandBlock.STAND_Y + half) / 16.0, 0.5);
            }
            pose.scale(SlabStandBlock.SCALE, SlabStandBlock.SCALE, SlabStandBlock.SCALE);
            // The seed for the item render comes from the block position, so a given stand draws
            // its slab the same way each frame.
            Minecraft.getInstance().getItemRenderer().renderStatic(slab, ItemDisplayContext.FIXED, light, overlay,
                    pose, buffers, stand.getLevel(), (int) stand.getBlockPos().asLong());
        }
        pose.popPose();
    }
}
