/*
 * Draws each entry stored on a pallet block entity at the spot and yaw its layout piece records.
 * Each piece is translated to its bottom centre, turned by its yaw and, if marked lying, tipped
 * onto its side. It is then drawn with a goods model when one resolves, or else as the item stack
 * scaled to the piece's size. Light is looked up per piece so that stock stacked into higher
 * blocks is lit by those blocks. A nested client-only subscriber registers the renderer for the
 * pallet block entity type.
 */
package com.obnerel.tcgpacks.pallet.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.display.client.BoosterDisplayRenderer;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.pallet.PalletBlockEntity;
import com.obnerel.tcgpacks.pallet.StackLayout;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.store.client.GoodsModels;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/**
 * Draws pallet stock piece by piece: with the goods model where there is one, otherwise the item
 * scaled to the piece's size.
 */
public class PalletRenderer implements BlockEntityRenderer<PalletBlockEntity> {

    /**
     * Keeps no state; the context is not used.
     */
    public PalletRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * The returned box is what the pallet is culled by, so it has to reach above the block to keep
     * tall stacks drawn.
     */
    @Override
    public AABB getRenderBoundingBox(PalletBlockEntity be) {
        // Spans the pallet block and the three blocks above it. Stock whose top climbs past that
        // stops counting for culling.
        return new AABB(be.getBlockPos()).expandTowards(0, 3, 0);
    }

    @Override
    public void render(PalletBlockEntity be, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        for (PalletBlockEntity.Entry e : be.entries()) {
            StackLayout.Piece p = e.piece();
            // Pieces stacked above the pallet's own block take the light of the block they stand in.
            int light = p.y() >= 1f && be.getLevel() != null
                    ? LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above((int) Math.floor(p.y())))
                    : packedLight;
            pose.pushPose();
            // Bottom centre of the footprint.
            pose.translate(p.x(), p.y(), p.z());
            // Turns about the bottom centre by the same yaw the layout used for the piece's
            // footprint.
            pose.mulPose(Axis.YP.rotationDegrees(p.rot()));
            // The layout still measures the piece as standing, so only the drawing is tipped. The
            // translation runs along the rotated axes, before the 90 degree turn that lays the
            // model's up axis along the depth.
            if (e.lying()) {
                // Turn the piece onto its side.
                pose.translate(0, p.height() / 2, -p.footD() / 2);
                pose.mulPose(Axis.XP.rotationDegrees(90));
            }
            BakedModel model = model(e.stack());
            if (model != null) {
                // Block models are drawn from the block's corner.
                pose.translate(-0.5, 0, -0.5);
                GoodsModels.render(model, state, pose, buffers, light, packedOverlay);
            } else {
                // Uses the larger of width and standing extent, so the item keeps its proportions.
                // Example: width 0.3 and height 0.5 give a scale of 0.5, lifted 0.25 before
                // scaling.
                float size = Math.max(p.footW(), e.lying() ? p.footD() : p.height());
                pose.translate(0, (e.lying() ? p.footD() : p.height()) / 2, 0);
                pose.scale(size, size, size);
                Minecraft.getInstance().getItemRenderer().renderStatic(e.stack(),
                        ItemDisplayContext.FIXED, light, packedOverlay, pose, buffers, be.getLevel(), 0);
            }
            pose.popPose();
        }
    }

    /** Booster boxes use their set's sealed model; other goods their own model, if any. */
    private static BakedModel model(ItemStack stack) {
        // A booster box with no readable set gets no model here and falls back to the scaled item.
        if (stack.getItem() instanceof BoosterBoxItem) {
            CardSet set = BoosterBoxItem.setOf(stack);
            return set == null ? null
                    : BoosterDisplayRenderer.sealedModel(set.id(), BoosterPackItem.variantOf(stack));
        }
        return GoodsModels.of(stack);
    }

    /**
     * Listens on the client side only, so the client renderer classes are not touched on a
     * dedicated server.
     */
    @EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
    static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        static void renderers(EntityRenderersEvent.RegisterRenderers event) {
            // PALLET.get() resolves here because renderer registration runs after the block entity
            // types are registered.
            event.registerBlockEntityRenderer(ModBlockEntities.PALLET.get(), PalletRenderer::new);
        }
    }
}
