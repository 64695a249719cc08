package com.obnerel.tcgpacks.store.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.store.ShelfBlock;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfFit;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Goods on the shelf: four compartments across two boards, two per board.
 *  Goods with a baked model are drawn as models; anything else falls back to
 *  the generic item sprite. */
public class ShelfRenderer implements BlockEntityRenderer<ShelfBlockEntity> {

    /** Compartments on the face. */
    private static final int COLUMNS = 4;
    /**
     * Sprite rows per compartment.
     */
    private static final int ROWS = 4;
    /** Board heights in blocks, bottom to top. */
    private static final float[] BOARD_Y = {0.125F, 0.5625F};
    /** The model scale. */
    private static final float SCALE = 0.75F;
    /** Space kept between neighbouring items, in pixels. */
    private static final float CLEARANCE = 6.3F;
    /** Headroom above a board, in pixels. */
    private static final float INNER = 6.5f;
    /** Offset of each compartment's centre from the block centre, in pixels. */
    private static final float CENTRE = 3.75f;
    /** Back and front depth limits for the model layout. */
    private static final float BACK_Z = 0.42f;
    private static final float FRONT_Z = -0.44f;
    /** The generic item sprite, where no baked model exists. */
    private static final float SPRITE_SCALE = 0.3f;

    /** Compartments per board, and the sprite columns each one gets. */
    private static final int PER_BOARD = COLUMNS / BOARD_Y.length;
    /**
     * With 4 columns on 2 boards, PER_BOARD is 2, COMP_COLUMNS 2 and PLACES 8. COLUMNS must divide
     * evenly by the board count.
     */
    private static final int COMP_COLUMNS = COLUMNS / PER_BOARD;
    /** Sprite places per compartment. */
    private static final int PLACES = COMP_COLUMNS * ROWS;

    private final ItemRenderer items;

    public ShelfRenderer(BlockEntityRendererProvider.Context context) {
        // The item renderer comes from the client instance, not from the context.
        this.items = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public void render(ShelfBlockEntity shelf, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        BlockState state = shelf.getBlockState();
        float yaw = state.getValue(ShelfBlock.FACING).toYRot();
        // COLUMNS counts compartments here. 0 and 1 sit on the lower board, 2 and 3 on the upper,
        // each left then right.
        for (int i = 0; i < COLUMNS; i++) {
            List<ItemStack> stack = shelf.items(i);
            // Skipped before the push, so every push below meets its pop.
            if (stack.isEmpty()) continue;
            int board = i / PER_BOARD;
            int side = i % PER_BOARD;
            // Each board holds two compartments, left and right of centre.
            float centre = (side == 0 ? -CENTRE : CENTRE) / 16f;

            pose.pushPose();
            // Block centre, facing turned about the centre — north is a
            // rotation of zero, everything else falls out of it.
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));

            // The list is not empty here. Its last item decides what every place shows.
            ItemStack top = stack.get(stack.size() - 1);
            BakedModel model = GoodsModels.of(top);
            // Bounds are only asked for when a model exists. If either is missing, the goods fall
            // back to sprites.
            GoodsModels.Bounds bounds = model == null ? null : GoodsModels.bounds(top);
            if (model != null && bounds != null) {
                bodies(model, bounds, top, stack.size(), centre, BOARD_Y[board], state, pose, buffers, light, overlay);
            } else {
                // The right-hand compartment starts at sprite column COMP_COLUMNS, so it uses
                // columns 2 and 3.
                sprites(shelf, top, stack.size(), i, side * COMP_COLUMNS, BOARD_Y[board], pose, buffers, light, overlay);
            }
            pose.popPose();
        }
    }

    /** The goods' baked models, placed by GoodsModels.layout. */
    private void bodies(BakedModel model, GoodsModels.Bounds bounds, ItemStack top, int count,
                        float centre, float floor, BlockState state, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        boolean booster = GoodsModels.isBooster(top);
        float scale = ShelfFit.drawScale(bounds.width(), bounds.height(), bounds.depth(),
                SCALE, INNER, CLEARANCE, 13.76f);
        var layout = GoodsModels.layout(bounds, scale, centre, INNER, BACK_Z, FRONT_Z,
                2, 4, 1, CLEARANCE, booster, count, ShelfBlockEntity.PER_COMPARTMENT);
        for (float[] p : layout) {
            pose.pushPose();
            // The order matters. Tilt and scale apply about the place, and the final -0.5 is in
            // scaled units. It centres the model's unit cube on the place with its bottom on the
            // board.
            pose.translate(p[0], floor + p[1], p[2]);
            if (booster) pose.mulPose(Axis.XP.rotationDegrees(8f));
            pose.scale(scale, scale, scale);
            pose.translate(-0.5, 0, -0.5);
            GoodsModels.render(model, state, pose, buffers, light, overlay);
            pose.popPose();
        }
    }

    /** The generic-item fallback: flat sprites, no model to ask. Room is still
     *  ShelfFit's: only what fits is drawn. */
    private void sprites(ShelfBlockEntity shelf, ItemStack top, int count, int slot, int baseCol,
                         float floor, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // At most PLACES (8) sprites are drawn, whatever the count.
        int shown = ShelfFit.shown(count, ShelfBlockEntity.PER_COMPARTMENT, PLACES);
        for (int place = 0; place < shown; place++) {
            int[] cell = ShelfFit.slot(place, COMP_COLUMNS, ROWS);
            int row = cell[1];
            int column = baseCol + cell[0];
            pose.pushPose();
            // Columns 0 to 3 span x -0.34 to 0.34, symmetric about the centre.
            double x = -0.34 + column * 0.2267;
            // Going by FRONT_Z and BACK_Z, row 0 lies deepest at z 0.04 and row 3 nearest the
            // front at z -0.38.
            double z = -0.38f + (ROWS - 1 - row) * 0.14;
            pose.translate(x, floor + 2.4f / 16, z);
            pose.mulPose(Axis.XP.rotationDegrees(8f));
            pose.scale(SPRITE_SCALE, SPRITE_SCALE, SPRITE_SCALE);
            // Each sprite gets its own seed.
            items.renderStatic(top, ItemDisplayContext.FIXED, light, overlay, pose, buffers,
                    shelf.getLevel(), (int) shelf.getBlockPos().asLong() + slot * 16 + place);
            pose.popPose();
        }
    }

}
