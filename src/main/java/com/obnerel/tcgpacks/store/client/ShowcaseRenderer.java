/*
 * Draws the cards held by a showcase block as flat textured quads lying on its felt, one grid cell
 * per stored stack in a 4 by 3 layout centred on the block and turned to match the block's FACING.
 * Each stack is resolved through CardValue.ref and CardRef.resolve, and anything that does not
 * resolve to a card is skipped. A larger stack is shown as a small fanned pile of up to three
 * quads, all written to the same texture buffer.
 */
package com.obnerel.tcgpacks.store.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.store.ShowcaseBlock;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Cards laid face-up in a tray, each drawn as its own textured quad. */
public class ShowcaseRenderer implements BlockEntityRenderer<ShowcaseBlockEntity> {

    private static final int COLUMNS = 4;
    private static final int ROWS = 3;
    /** Height of the felt surface. */
    private static final float FELT_Y = 10f / 16;
    /** Border around the tray. */
    private static final float INNER = 1f / 16;
    /** A card quad's size. */
    private static final float CARD_H = 0.26f;
    private static final float CARD_W = 0.195f;   // card proportions
    private static final float U0 = 8f / 64;
    /**
     * Only the horizontal band from 8/64 to 56/64 of the card texture is sampled across the quad's
     * width.
     */
    private static final float U1 = 56f / 64;

    public ShowcaseRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(ShowcaseBlockEntity showcase, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        if (showcase.isEmpty()) return;

        float yaw = showcase.getBlockState().getValue(ShowcaseBlock.FACING).toYRot();
        // usable = 1 - 2/16 = 0.875 blocks, so each column is 0.21875 wide and each row about
        // 0.2917 deep.
        float usable = 1f - 2 * INNER;
        float tile = usable / COLUMNS;
        float depth = usable / ROWS;

        pose.pushPose();
        // The rotation happens about the block centre, so the grid offsets below are measured from
        // that centre.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));

        for (int index = 0; index < COLUMNS * ROWS; index++) {
            ItemStack stack = showcase.item(index);
            CardRef ref = CardValue.ref(stack);
            CardData card = ref == null ? null : ref.resolve();
            if (card == null) continue;

            int column = index % COLUMNS;
            int row = index / COLUMNS;
            // 7/16 is half of usable, so column 0's centre lands at 0.4375 - 0.109 = 0.328 and
            // column 3's at -0.328, which centres the grid.
            float x = 7f / 16 - tile * (column + 0.5f);
            float z = 7f / 16 - depth * (row + 0.5f);

            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                    "tcgpacks", "textures/item/card/" + card.textureName(ref.variantOrUnlimited()) + ".png");
            VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));

            // A fanned pile, three deep at most: 21 or more copies show two
            // underneath, two or more show one.
            int peek = stack.getCount() >= 21 ? 2 : (stack.getCount() > 1 ? 1 : 0);
            // Cards are drawn from the back of the pile forward, each nearer one slightly higher,
            // so the front card wins the depth test. With peek 2 the heights above FELT_Y are
            // 0.004, 0.006 and 0.008.
            for (int back = peek; back >= 0; back--) {
                card(pose, out, x + back * 0.012f, FELT_Y + 0.004f + (peek - back) * 0.002f, z - back * 0.018f, light, overlay);
            }
        }
        pose.popPose();
    }

    /** A horizontal card quad with its normal pointing up. */
    private static void card(PoseStack pose, VertexConsumer out,
                             float x, float y, float z, int light, int overlay) {
        PoseStack.Pose pose2 = pose.last();
        float hx = CARD_W / 2;
        float hz = CARD_H / 2;
        // u runs from U0 on the +x edge to U1 on the -x edge, and v runs from 1 at -z to 0 at +z,
        // mapping the sampled band onto the card.
        vertex(out, pose2, x + hx, y, z - hz, U0, 1, light, overlay);
        vertex(out, pose2, x - hx, y, z - hz, U1, 1, light, overlay);
        vertex(out, pose2, x - hx, y, z + hz, U1, 0, light, overlay);
        vertex(out, pose2, x + hx, y, z + hz, U0, 0, light, overlay);
    }

    private static void vertex(VertexConsumer out, PoseStack.Pose pose,
                               float x, float y, float z, float u, float v, int light, int overlay) {
        // White, full-alpha colour leaves the texture untinted. The up normal is passed through
        // the pose so lighting follows the rotation.
        out.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, 0, 1, 0);
    }
}
