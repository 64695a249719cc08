// Stand-in for Minecraft's net.minecraft.client.renderer.block.ModelBlockRenderer: feeds a model's quads to a vertex consumer.
package net.minecraft.client.renderer.block;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelBlockRenderer {
    public ModelBlockRenderer() {
    }

    /** Puts every quad of the model (all sides and the unculled ones) into the consumer, moved by the pose. */
    public void renderModel(PoseStack.Pose pose, VertexConsumer consumer, BlockState state, BakedModel model,
            float red, float green, float blue, int packedLight, int packedOverlay, ModelData modelData,
            RenderType renderType) {
        RandomSource random = RandomSource.create(42L);
        List<Direction> sides = new ArrayList<>(Arrays.asList(Direction.values()));
        sides.add(null);
        for (Direction side : sides) {
            for (BakedQuad quad : model.getQuads(state, side, random, modelData, renderType)) {
                int[] v = quad.getVertices();
                int stride = v.length / 4;
                for (int i = 0; i < 4; i++) {
                    // Writes only position, colour, overlay and light, with no texture coordinates
                    // or normals, and colours every quad, while Minecraft also writes those and
                    // uses white for untinted quads.
                    consumer.addVertex(pose, Float.intBitsToFloat(v[i * stride]),
                                    Float.intBitsToFloat(v[i * stride + 1]), Float.intBitsToFloat(v[i * stride + 2]))
                            .setColor(red, green, blue, 1.0F)
                            .setOverlay(packedOverlay)
                            .setLight(packedLight);
                }
            }
        }
    }
}
