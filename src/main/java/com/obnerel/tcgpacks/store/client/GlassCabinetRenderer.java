/*
 * Draws up to six goods from the cabinet's slots in world space, turned to face the block's FACING
 * side. Each slot maps to a column and a shelf, which give a floor height, a headroom and a
 * horizontal centre. A stack whose card reference resolves is drawn as one or two textured quads
 * on a tilted easel. Other goods are drawn from a baked model scaled to the cell, or with the
 * ordinary item renderer when no model or size is known.
 */
package com.obnerel.tcgpacks.store.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.display.client.BoosterDisplayRenderer;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.pallet.PalletBlockEntity;
import com.obnerel.tcgpacks.store.GlassCabinetBlock;
import com.obnerel.tcgpacks.store.GlassCabinetBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Everything in the cabinet, two columns on each of three shelves. Cards
 * lean back on a small easel; other goods are drawn from their model scaled
 * to fit the cell, or as a plain item when there is no model.
 */
public class GlassCabinetRenderer implements BlockEntityRenderer<GlassCabinetBlockEntity> {
    /** Inner surfaces of the three shelves, bottom to top, in pixels. */
    static final float[] SHELF_TOP = {1, 6, 11};
    /**
     * Headroom limit for the top shelf, in pixels, since no higher shelf bounds it.
     */
    static final float CEILING = 15;
    /**
     * Frame thickness in pixels on each side, so the inner width is (16 - 2) / 16 = 0.875 of a
     * block.
     */
    static final float FRAME = 1;

    /**
     * Card height in blocks; the width is 3:4 of it, 0.165.
     */
    private static final float CARD_H = 0.22f;
    private static final float CARD_W = CARD_H * 0.75f;
    private static final float LEAN = 12f;
    /** The horizontal texture bounds of the card face. */
    private static final float U0 = 4f / 32f;
    private static final float U1 = 28f / 32f;

    public GlassCabinetRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(GlassCabinetBlockEntity cabinet, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (cabinet.isEmpty()) return;
        float yaw = cabinet.getBlockState().getValue(GlassCabinetBlock.FACING).toYRot();
        float inner = (16f - 2f * FRAME) / 16f;
        // Each of the two columns takes half the inner width; goods may use
        // the full inner depth.
        float cellW = inner / 2f;
        float depth = inner;
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // Turn to face the cabinet's front.
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
        // Slots 0 and 1 go on the top shelf and slots 4 and 5 on the bottom; slot 3, for example,
        // gives col 1, row 1, shelf 1.
        for (int i = 0; i < 6; i++) {
            ItemStack stack = cabinet.item(i);
            if (stack.isEmpty()) continue;
            int col = i % 2, row = i / 2;
            int shelf = 2 - row;
            // Lifted 0.002 above the shelf surface so the goods do not share its plane.
            float floor = SHELF_TOP[shelf] / 16f + 0.002f;
            // Headroom stops half a pixel below the next shelf up, or at CEILING for the top
            // shelf; shelf 0 gets 5.5 / 16.
            float top = (shelf + 1 < SHELF_TOP.length ? SHELF_TOP[shelf + 1] - 0.5f : CEILING) / 16f;
            // Column 0 centres at 0.4375 - 0.21875 = 0.21875 and column 1 at -0.21875, mirrored
            // about the block centre.
            float cx = inner / 2f - cellW * (col + 0.5f);
            CardRef ref = CardValue.ref(stack);
            // Only stacks whose card reference resolves take the card path; all others fall
            // through to the model drawing.
            CardData card = ref == null ? null : ref.resolve();
            if (card != null) {
                // One leaning card, with a second one behind it when the
                // stack holds more than one.
                ResourceLocation texture = ResourceLocation.fromNamespaceAndPath("tcgpacks",
                    "textures/item/card/" + card.textureName(ref.variantOrUnlimited()) + ".png");
                VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
                // The rear card is drawn first, shifted 0.03 sideways and 0.08 back.
                if (stack.getCount() > 1) easel(pose, out, cx + 0.03f, floor, 0.08f, light, overlay);
                easel(pose, out, cx, floor, 0f, light, overlay);
                continue;
            }
            BakedModel model = body(stack);
            float[] size = PalletBlockEntity.size(stack);
            pose.pushPose();
            pose.translate(cx, floor, 0.02f);
            if (model != null && size != null) {
                // The largest uniform scale that fits 86% of the cell width, 92% of the headroom
                // and 70% of the depth, each against the matching size entry.
                float s = Math.min(Math.min(cellW * 0.86f / size[0],
                    (top - floor) * 0.92f / size[1]), depth * 0.7f / size[2]);
                pose.scale(s, s, s);
                // After scaling, this shifts the model's 0 to 1 block space so its centre lands on
                // the cell centre.
                pose.translate(-0.5, 0, -0.5);
                GoodsModels.render(model, cabinet.getBlockState(), pose, buffers, light, overlay);
            } else {
                float s = Math.min(cellW, top - floor) * 0.8f;
                // Raising by half the size lets the item, drawn around its centre, rest on the
                // shelf floor.
                pose.translate(0, s / 2f, 0);
                pose.scale(s, s, s);
                Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                    light, overlay, pose, buffers, cabinet.getLevel(), 0);
            }
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * Booster boxes take the sealed model of their set and variant, or null when the set is
     * missing; anything else asks GoodsModels.
     */
    private static BakedModel body(ItemStack stack) {
        if (stack.getItem() instanceof BoosterBoxItem) {
            CardSet set = BoosterBoxItem.setOf(stack);
            return set == null ? null
                : BoosterDisplayRenderer.sealedModel(set.id(), BoosterPackItem.variantOf(stack));
        }
        return GoodsModels.of(stack);
    }

    /** One card leaning back by {@link #LEAN} degrees, drawn as a single quad. */
    private static void easel(PoseStack pose, VertexConsumer out, float x, float floor,
                              float back, int light, int overlay) {
        pose.pushPose();
        pose.translate(x, floor, back);
        // Tilts the quad about its bottom edge, which sits at the easel's origin.
        pose.mulPose(Axis.XP.rotationDegrees(-LEAN));
        PoseStack.Pose p = pose.last();
        float half = CARD_W / 2f;
        // Corners run bottom right, bottom left, top left, top right; U goes from U0 at +x to U1
        // at -x, and V from 1 at the bottom to 0 at the top.
        vertex(out, p, half, 0, U0, 1, light, overlay);
        vertex(out, p, -half, 0, U1, 1, light, overlay);
        vertex(out, p, -half, CARD_H, U1, 0, light, overlay);
        vertex(out, p, half, CARD_H, U0, 0, light, overlay);
        pose.popPose();
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose p, float x, float y, float u, float v,
                               int light, int overlay) {
        // Full white and opaque, so the texture keeps its own colours, shaded by the block's
        // light.
        out.addVertex(p, x, y, 0).setColor(255, 255, 255, 255).setUv(u, v)
            .setOverlay(overlay).setLight(light).setNormal(p, 0, 0, -1);
    }
}
