package com.obnerel.tcgpacks.store.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.display.client.BoosterDisplayRenderer;
import com.obnerel.tcgpacks.store.Fixture;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.SealedShelfBlock;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfFit;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws a sealed shelf's goods per compartment: display boxes from their
 * sealed model, goods with a model of their own as bodies, and anything else
 * as standing items.
 */
public class SealedShelfRenderer implements BlockEntityRenderer<SealedShelfBlockEntity> {

    static final int[] BOARD_TOP = {2, 18, 34};
    static final int CEILING = 44;

    /** Scale of display boxes and the base scale for modelled goods. */
    private static final float DISPLAY_SCALE = 0.58F;

    /** Scale of a standing sealed product. */
    private static final float PRODUCT_SCALE = 0.44F;

    /** Scale of a standing booster. */
    private static final float BOOSTER_SCALE = 0.30F;

    private static final float INNER = 14.5F;

    private final ItemRenderer items;

    public SealedShelfRenderer(BlockEntityRendererProvider.Context context) {
        this.items = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public AABB getRenderBoundingBox(SealedShelfBlockEntity shelf) {
        // The shelf spans several blocks, so its own bounds keep goods drawn when only another
        // part is in view.
        return shelf.bounds();
    }

    @Override
    public void render(SealedShelfBlockEntity shelf, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        BlockState state = shelf.getBlockState();
        // Guards against a block state without FACING, where getValue would throw.
        if (!(state.getBlock() instanceof SealedShelfBlock))
            return;
        Direction facing = state.getValue(SealedShelfBlock.FACING);
        float yaw = facing.toYRot();
        Fixture f = shelf.fixture();
        for (int comp = 0; comp < f.compartments(); comp++) {
            List<ItemStack> goods = shelf.items(comp);
            Product product = shelf.product(comp);
            // Compartments with no goods or no product draw nothing.
            if (goods.isEmpty() || product == null)
                continue;
            int board = f.board(comp);
            boolean back = f.face(comp) == 1;
            float centreX = f.centres()[f.column(comp)] / 16F;
            float floor = f.floors()[board] / 16F;
            float clearance = f.clearance()[board];
            // Light from the block part the compartment sits in, not from the
            // shelf's origin block.
            int blockColumn = centreX >= 0 ? 0 : Math.min(f.width() - 1,
                    (int) Math.floor(-centreX) + 1);
            // Column 0 is the origin block for centres at x >= 0. A negative centre counts columns
            // outward: -0.5 gives 1 and -1.5 gives 2, capped at width-1. The row is the floor in
            // whole blocks, clamped to the fixture's height.
            int blockRow = Math.max(0, Math.min(f.height() - 1, (int) Math.floor(floor)));
            int partLight = light;
            // The origin block's light is already passed in, so the lookup only runs for other
            // parts.
            if (shelf.getLevel() != null && (blockColumn != 0 || blockRow != 0)) {
                BlockPos part = SealedShelfBlock.partPos(shelf.getBlockPos(), facing, blockColumn, blockRow);
                partLight = LevelRenderer.getLightColor(shelf.getLevel(), part);
            }
            // The shown count scales to the capacity, so drawing agrees with
            // placement.
            int cap = shelf.capacity(product, comp);
            // The last stack in the list is the one drawn for every place.
            ItemStack front = goods.get(goods.size() - 1);

            pose.pushPose();
            // Turned about the block centre so the goods face the way the block does.
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(180F - yaw));
            pose.translate(-0.5, 0, -0.5);
            if (back) {
                // Back-facing compartments turn around the middle of the
                // shelf's width.
                double mid = 1.0 - f.width() / 2.0;
                // Pivot x of 1 - width/2: 0 for a width of 2, and -0.5 for a width of 3.
                pose.translate(mid, 0, 0.5);
                pose.mulPose(Axis.YP.rotationDegrees(180F));
                pose.translate(-mid, 0, -0.5);
            }
            // Stacked display boxes are only used where capacity is fixed; laid-out fixtures use
            // the body layout.
            if (product.isDisplay() && f.fixedCapacity()) {
                displays(shelf, product, goods.size(), cap, centreX, floor,
                        pose, buffers, partLight, overlay, state);
            } else if (product.isDisplay()) {
                // A display on a laid-out fixture: the sealed model drawn as
                // a body of fixed size.
                BakedModel model = BoosterDisplayRenderer.sealedModel(
                        product.setId(), product.variant());
                if (model != null)
                    bodies(f, model, new GoodsModels.Bounds(12F, 6F, 9F), false,
                            goods.size(), cap, centreX, floor, clearance, state,
                            pose, buffers, partLight, overlay);
            } else {
                BakedModel model = GoodsModels.of(front);
                GoodsModels.Bounds size = model == null ? null : GoodsModels.bounds(front);
                if (model != null && size != null)
                    bodies(f, model, size, GoodsModels.isBooster(front),
                            goods.size(), cap, centreX, floor, clearance, state,
                            pose, buffers, partLight, overlay);
                else {
                    // Any product that is not sealed is drawn as a booster here.
                    boolean booster = !product.isSealed();
                    // Boosters stand four across, sealed products two.
                    int across = booster ? 4 : 2;
                    standing(shelf, f, front, goods.size(), cap, across,
                            booster ? BOOSTER_SCALE : PRODUCT_SCALE,
                            centreX, floor, comp, pose, buffers, partLight, overlay);
                }
            }
            pose.popPose();
        }
    }

    /** How many of the places to fill for a count against its capacity.
        Delegates to ShelfFit so the drawing and the count match. */
    private static int shown(int count, int cap, int places) {
        return ShelfFit.shown(count, cap, places);
    }

    /** Display boxes on a fixed-capacity fixture: two across, stacked in
        layers, drawn from the sealed display model. */
    private void displays(SealedShelfBlockEntity shelf, Product product, int count,
            int cap, float centreX, float floor,
            PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            BlockState state) {
        BakedModel model = BoosterDisplayRenderer.sealedModel(product.setId(),
                product.variant());
        if (model == null)
            return;
        // Two across in two layers.
        int places = 4;
        int n = shown(count, cap, places);
        // Distance between the two boxes' centres.
        float step = 0.453125F;
        ModelBlockRenderer renderer = Minecraft.getInstance()
                .getBlockRenderer().getModelRenderer();
        for (int i = 0; i < n; i++) {
            int side = i % 2;
            int layer = i / 2;
            pose.pushPose();
            // Each layer rises 6.1/16 of a block times the display scale, about 0.22 blocks.
            pose.translate(centreX + (side == 0 ? -step / 2F : step / 2F),
                    floor + layer * 6.1F / 16F * DISPLAY_SCALE, 0.45F);
            pose.scale(DISPLAY_SCALE, DISPLAY_SCALE, DISPLAY_SCALE);
            pose.translate(-0.5, 0, -0.5);
            // A fixed seed keeps any random model parts the same from frame to frame.
            for (RenderType type : model.getRenderTypes(state,
                    RandomSource.create(42), ModelData.EMPTY))
                renderer.renderModel(pose.last(),
                        buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false)),
                        state, model, 1F, 1F, 1F, light, overlay,
                        ModelData.EMPTY, type);
            pose.popPose();
        }
    }

    /** Goods with their own model, placed by the shared layout; hung below
        the board on hanging fixtures, tilted back when standing boosters. */
    private void bodies(Fixture f, BakedModel model, GoodsModels.Bounds size,
            boolean booster, int count, int cap, float centreX, float floor,
            float clearance, BlockState state, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        boolean hang = f.mode() == Fixture.Mode.HANG;
        float scale = ShelfFit.drawScale(size.width(), size.height(), size.depth(),
                DISPLAY_SCALE, f.inner(), clearance, f.depth());
        List<float[]> places = GoodsModels.layout(size, scale, centreX, f.inner(),
                f.back() / 16F, f.front() / 16F, ShelfFit.maxAcross(f),
                ShelfFit.maxDeep(f),
                // Only non-booster goods on a standing fixture stack in layers.
                !booster && !hang ? f.layers() : 1,
                clearance,
                booster && !hang, count, cap);
        // How far a hung body drops below the board.
        float hangDrop = size.height() * scale / 16F + 0.02F;
        for (float[] p : places) {
            pose.pushPose();
            // Hung bodies ignore the layout's height and all hang the same distance below the
            // board.
            pose.translate(p[0], hang ? floor - hangDrop : floor + p[1], p[2]);
            if (booster && !hang)
                pose.mulPose(Axis.XP.rotationDegrees(8F));
            pose.scale(scale, scale, scale);
            pose.translate(-0.5, 0, -0.5);
            GoodsModels.render(model, state, pose, buffers, light, overlay);
            pose.popPose();
        }
    }

    /** Goods without a model of their own, drawn as standing items in rows
        across the compartment, four rows deep, tilted slightly back. */
    private void standing(SealedShelfBlockEntity shelf, Fixture f, ItemStack front,
            int count, int cap, int across, float scale, float centreX, float floor,
            int comp, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        int deep = 4;
        int places = across * deep;
        int n = shown(count, cap, places);
        // For example, an inner width of 14 with 4 across gives 0.21875 blocks per column.
        float step = f.inner() / across / 16F;
        for (int i = 0; i < n; i++) {
            int[] slot = ShelfFit.slot(i, across, deep);
            int row = slot[1];
            int col = slot[0];
            pose.pushPose();
            // Starts at the compartment's left edge, half the inner width left of centre, then
            // moves to the middle of the column.
            double x = centreX - f.inner() / 32F + step * (col + 0.5F);
            // Row 0 sits 0.57 blocks past the front line plus 0.06; row 3 sits at the front line
            // plus 0.06.
            double z = f.front() / 16.0 + 0.06 + (deep - 1 - row) * 0.19;
            pose.translate(x, floor + scale * 0.5, z);
            pose.mulPose(Axis.XP.rotationDegrees(8F));
            pose.scale(scale, scale, scale);
            items.renderStatic(front, ItemDisplayContext.FIXED, light, overlay,
                    pose, buffers, shelf.getLevel(),
                    (int) shelf.getBlockPos().asLong() + comp * 16 + i);
            pose.popPose();
        }
    }

}
